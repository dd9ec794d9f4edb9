/*
 * Shows a closable panel listing pending knock requests, each row with accept and reject buttons.
 * The host supplies records through setData and the call session through setConferenceRoom, and
 * the inner adapter keeps that session only as a weak reference. Pressing accept or reject
 * disables both row buttons and sends the decision through the SessionManager singleton, with a
 * KnockResultCallback tied weakly to the row. When that call completes or fails with an API error,
 * the callback re-enables the buttons, removes the record and asks the session to fetch knock
 * requests again. Closing the panel reports the remaining row count to OnKnockDoorListener.
 */
package com.pridarix.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.logging.DateUtils;
import app.logging.ViewUtils;
import app.net.callback.SessionEndCallback;
import com.pridarix.R;
import com.pridarix.adapter.base.ListBaseAdapter;
import com.pridarix.util.ImageLoader;
import com.obvora.model.KnockRecord;
import com.obvora.model.conference.SessionManager;
import com.obvora.model.conference.call.ConferenceSession;
import com.obvora.model.call.VoipCallSession;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class KnockDoorListView extends FrameLayout implements View.OnClickListener {

	public KnockDoorListView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public KnockDoorListView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		LayoutInflater.from(context).inflate(R.layout.view_knock_door_list, this);

		listView = (ListView) findViewById(R.id.list);
		// ListView shows the empty layout in place of rows whenever the adapter reports zero
		// items, for example after the last request has been handled.
		listView.setEmptyView(findViewById(R.id.layout_empty));
		adapter = new KnockDoorAdapter(context);
		listView.setAdapter(adapter);

		findViewById(R.id.btn_close).setOnClickListener(this);
	}

	/**
	 * Hides the panel and reports how many records are still in the adapter; it is reached from an
	 * accept click when no session is available.
	 */
	private void dismiss() {
		this.setVisibility(View.GONE);

		if (listener != null)
			listener.onDismissed(adapter.getCount());
	}

	@Override
	public void onClick(View v) {
		// Only the close button is handled here; it hides the panel and passes the adapter count,
		// so a host sees 0 once every request has been removed.
		switch (v.getId()) {
		case R.id.btn_close:
			this.setVisibility(View.GONE);
			if (listener != null)
				listener.onDismissed(adapter.getCount());
			break;
		}
	}

	private ListView listView;
	private KnockDoorAdapter adapter;
	private OnKnockDoorListener listener;

	/**
	 * The session is held weakly so the panel does not keep it alive; once it is collected, row
	 * clicks behave as if no session had been set.
	 */
	public void setConferenceRoom(VoipCallSession conferenceSession) {
		this.adapter.conferenceRef = new WeakReference<VoipCallSession>(conferenceSession);
	}

	public void setData(ArrayList<KnockRecord> items) {
		this.adapter.replaceItems(items);
	}

	public void setOnKnockDoorListener(OnKnockDoorListener listener) {
		this.listener = listener;
	}

	/**
	 * Receives the number of records left in the list at the moment the panel is hidden.
	 */
	public interface OnKnockDoorListener {
		void onDismissed(int remaining);
	}

	/**
	 * Binds KnockRecord rows and routes button clicks to the session; the session reference may be
	 * null or cleared at any time, so every use goes through getConference or a null check.
	 */
	private class KnockDoorAdapter extends ListBaseAdapter<KnockRecord> {

		WeakReference<VoipCallSession> conferenceRef;
		Button acceptButton;
		Button rejectButton;

		/**
		 * Returns null both when no session was ever set and when the weak reference has been
		 * cleared.
		 */
		private VoipCallSession getConference() {
			if (conferenceRef != null)
				return conferenceRef.get();
			return null;
		}

		public KnockDoorAdapter(Context context) {
			this(context, null);
		}

		/**
		 * Called after a decision has been handled so that the request with this knock id leaves
		 * the list.
		 */
		private void addEntry(String knockId) {
			removeItem(new KnockRecord(knockId));
		}

		public KnockDoorAdapter(Context context, VoipCallSession conference) {
			super(context);
			if (conference != null)
				conferenceRef = new WeakReference<VoipCallSession>(conference);
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Rows are recycled: a new row is inflated only when ListView offers none, and the
			// lookups below go through ViewUtils.findViewCached on whichever row is used.
			if (convertView == null)
				convertView = LayoutInflater.from(KnockDoorListView.this.getContext()).inflate(R.layout.item_knock_door_request, parent, false);

			ImageView avatar = (ImageView) ViewUtils.findViewCached(convertView, R.id.item_avatar);
			TextView nickname = (TextView) ViewUtils.findViewCached(convertView, R.id.tv_title);
			TextView message = (TextView) ViewUtils.findViewCached(convertView, R.id.tv_subtitle);
			TextView time = (TextView) ViewUtils.findViewCached(convertView, R.id.item_time);

			final Button acceptButton = (Button) ViewUtils.findViewCached(convertView, R.id.btn_accept);
			final Button rejectButton = (Button) ViewUtils.findViewCached(convertView, R.id.btn_reject);

			final KnockRecord item = (KnockRecord) getItem(position);
			
			ImageLoader.loadAvatar(item.avatar, avatar);
			nickname.setText(item.nickname);
			message.setText(item.msg);
			time.setText(DateUtils.getTimeAgo(item.updateTime));

			// The id and the row view are captured for the click listeners, which run later, so
			// the result callback can re-enable the buttons on that same row.
			final String knockId = item.knockId;
			final View bindView = convertView;
			acceptButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					// Both buttons are disabled first so a second tap cannot send another decision
					// while one is in flight; with no session the panel is dismissed instead and
					// the buttons stay disabled.
					acceptButton.setEnabled(false);
					rejectButton.setEnabled(false);
					if (getConference() != null)
						SessionManager.getInstance().acceptKnock(getConference().getConferenceId(), knockId,
								new KnockResultCallback(bindView, knockId));
					else {
						dismiss();
					}
				}
			});

			rejectButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					// Same guard as accept, but without a session nothing is sent and the panel
					// stays open.
					acceptButton.setEnabled(false);
					rejectButton.setEnabled(false);
					if (getConference() != null)
						SessionManager.getInstance().rejectKnock(getConference().getConferenceId(),
								knockId, new KnockResultCallback(bindView, knockId));
				}
			});

			return convertView;
		}

		/**
		 * Handles the outcome of one accept or reject call for a given knock id. The row is held
		 * weakly, and since rows are recycled it may by then show a different record; each handler
		 * stops early if the row has been collected.
		 */
		private class KnockResultCallback extends SessionEndCallback {
			String entryId;
			WeakReference<View> viewRef;

			public KnockResultCallback(View view, String entryId) {
				this.entryId = entryId;
				viewRef = new WeakReference<View>(view);
			}

			@Override
			public void onComplete() {
				// If the row is gone, the record is not removed and no refresh is requested.
				View row = viewRef.get();
				if (row == null)
					return;

				((Button) ViewUtils.findViewCached(row, R.id.btn_accept)).setEnabled(true);
				((Button) ViewUtils.findViewCached(row, R.id.btn_reject)).setEnabled(true);

				// Removing the entry locally and then refetching from the session keeps the list
				// in step after a successful decision.
				addEntry(entryId);

				ConferenceSession conference = conferenceRef.get();
				if (conference != null)
					conference.fetchKnockRequests();
			}

			@Override
			public void onApiError(int errorCode, int args, String content) {
				View row = viewRef.get();
				if (row == null)
					return;

				((Button) ViewUtils.findViewCached(row, R.id.btn_accept)).setEnabled(true);
				((Button) ViewUtils.findViewCached(row, R.id.btn_reject)).setEnabled(true);

				addEntry(entryId);

				ConferenceSession conference = conferenceRef.get();
				if (conference != null)
					conference.fetchKnockRequests();
			}

			@Override
			public void onSessionExpired(int errorCode, int args, String content) {
				View row = viewRef.get();
				if (row == null)
					return;

				((Button) ViewUtils.findViewCached(row, R.id.btn_accept)).setEnabled(true);
				((Button) ViewUtils.findViewCached(row, R.id.btn_reject)).setEnabled(true);
			}
		}
	}

}
