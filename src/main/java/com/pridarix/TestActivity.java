package com.pridarix;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;

import com.audionowdigital.android.openplayer.Player;
import app.logging.LogUtils;

/**
 * Manual test screen that writes player messages into a log area and drives the player from four
 * buttons and a seek bar.
 */
public class TestActivity extends BaseActivity {

    // widgets
    private EditText logArea;
    private Button initButton, playButton, pauseButton, stopButton;
    private SeekBar seekBar;
    private Player player;

    // runs on UI thread
    private Handler messageHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test);

        // widgets binding to UI
        logArea = (EditText) findViewById(R.id.log_area);
        initButton = (Button) findViewById(R.id.init_file);
        playButton = (Button) findViewById(R.id.play);
        pauseButton = (Button) findViewById(R.id.pause);
        stopButton = (Button) findViewById(R.id.stop);
        seekBar = (SeekBar) findViewById(R.id.seek);

        // this handler will receive messages from the player (see handleMessage below)
        messageHandler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                // update your UI here according to the OpenPlayer messages
                switch (msg.what) {
                // Codes not listed in this switch are ignored and add nothing to the log.
                case 1003:
                    logArea.append("Starting to read header\n");
                    break;
                case 1004:
                    // received when the decoder is ready to be started
                    logArea.append("READY to play - press play :)\n");
                    break;
                case 1006:
                    Bundle data = msg.getData();
                    logArea.append("title:" + data.getString("title")
                            + "\nartist:" + data.getString("artist")
                            + "\nalbum:" + data.getString("album")
                            + "\ndate:" + data.getString("date")
                            + "\ntrack:" + data.getString("track") + "\n");
                    break;

                // arg1 is split into minutes and seconds: 75 prints "Playing:1:15 (75s)". Seconds
                // are not zero-padded, so 61 prints "1:1".
                case 1005:
                    // msg.arg1 - current position in seconds
                    logArea.append("Playing:" + msg.arg1 / 60 + ":" + msg.arg1 % 60 + " (" + msg.arg1 + "s)\n");
                    
                    // update progress bar
                    int progress = (int) (msg.arg1 * 100 / player.getDuration());
                    // The value is arg1 times 100 divided by player.a(), and the cast to int comes
                    // after the division. For example, 30 and 120 give 25. The setProgress call
                    // also fires onProgressChanged, with fromUser false.
                    seekBar.setProgress(progress);
                    break;
                case 1001:
                    // received when the decoder finished successfully
                    logArea.append("The decoder finished successfully\n");
                    break;
                case 1002:
                    // received when the decoder gone wrong (check logs for details to see earlier errors)
                    logArea.append("The decoder failed to playback the file, check logs for more details\n");
                    break;

                }
            }

        };

        // The handler is passed in here, so it must be built first. The handler's 1005 branch in
        // turn reads this player field.
        player = new Player(messageHandler, Player.DecoderType.OPUS);
        // button listeners
        initButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

            }
        });

        playButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (player != null && player.isReadyToPlay()) {
                    // button may be pressed in other states but only ready can be performed
                    logArea.append("--> Playing... ");
                    player.play();
                } else
                    logArea.append("Player not initialized or not ready to play\n");
            }
        });

        pauseButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (player != null && player.isPlaying()) {
                    // button may be pressed in other states but only playing can be paused
                    logArea.append("--> Paused\n");
                    player.pause();
                } else
                    logArea.append("Player not initialized or not playing\n");
            }
        });

        stopButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (player != null) { // player may be in any state - allow stopping it always
                    logArea.append("--> Stopped\n");
                    player.stop();
                } else
                    logArea.append("Player not initialized\n");
            }
        });

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                
            }
            
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                
            }
            
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress set from the 1005 branch also arrives here, with fromUser false.
                // Returning keeps those updates from being sent back to the player; only drags by
                // the user are forwarded.
                if(!fromUser)
                    return;
                
                LogUtils.logDebug(tag, "Seek:" + progress);
                player.setPosition(progress);
                
            }
        });
    }

    @Override
    protected void onDestroy() {
        player.stop();
        messageHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
