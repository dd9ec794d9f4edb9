/*
 * Shows the participants of a reservation as tiles. The view type selects either an add tile or a
 * participant tile, and the add tile's holder and the list behaviour come from
 * BaseReservationRecyclerAdapter. Binding fills only participant holders, taking the participant
 * through getItemAt. Each participant tile shows a delete badge while the inherited noAddButton
 * flag is true, and tapping the badge removes that participant through removeItem.
 * getParticipantNames and getParticipantMap export the list, skipping null entries.
 */
package com.pridarix.adapter;

import android.content.Context;
import androidx.recyclerview.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pridarix.R;
import com.pridarix.adapter.base.BaseRecycleViewHolder;
import com.pridarix.adapter.base.BaseReservationRecyclerAdapter;
import com.pridarix.model.Participant;
import com.pridarix.util.ImageLoader;
import com.obvora.model.MemberList;

import java.util.ArrayList;

public class ReservationParticipantRecycleViewAdapter extends BaseReservationRecyclerAdapter<Participant> {

    public ReservationParticipantRecycleViewAdapter(Context context) {
        super(context, new ArrayList<Participant>());
    }

    /**
     * 创建ItemViewHolder
     * @param parent
     * @param viewType
     * @return
     */
    public BaseRecycleViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        BaseRecycleViewHolder holder;
        // 1：添加按钮
        if (viewType == 1) {
            View view = inflater.inflate(R.layout.item_rcv_reserve_member_add, parent, false);
            holder = new ItemAddViewHolder(view);
        } else {
            View view = inflater.inflate(R.layout.item_rcv_reserve_member, parent, false);
            holder = new ItemParticipantViewHolder(view);
        }
        return holder;
    }

    /**
     * 获取所有参与者的名称
     * @return
     */
    public ArrayList<String> getParticipantNames() {
        ArrayList<String> nameList = new ArrayList<String>();
        // Null participants are skipped, so the names can be fewer than the entries; the order of
        // items is kept.
        for (Participant participant: items) {
            if (participant != null) {
                nameList.add(participant.getUserName());
            }
        }

        return nameList;
    }

    /**
     * 绑定ItemViewHolder
     * @param holder
     * @param position
     */
    public void bindItemViewHolder(BaseRecycleViewHolder holder, int position) {
        // Add tiles have no data to bind and are left untouched.
        if (holder instanceof ItemParticipantViewHolder) {
            // The position is resolved through getItemAt rather than read from items directly.
            Participant participant = (Participant)getItemAt(position);
            ItemParticipantViewHolder itemHolder = (ItemParticipantViewHolder)holder;
            itemHolder.bind(participant);
        }
    }

    public MemberList getParticipantMap() {
        MemberList participantMap = new MemberList();
        for (Participant participant: items) {
            if (participant != null) {
                // Participants are put into the MemberList unchanged, one per non-null entry.
                participantMap.put(participant);
            }
        }

        return participantMap;
    }

    @Override
    public void onBindViewHolder(BaseRecycleViewHolder holder, int position) {
        bindItemViewHolder((BaseRecycleViewHolder)holder, position);
    }

    @Override
    public BaseRecycleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    protected class ItemParticipantViewHolder extends BaseReservationRecyclerAdapter<Participant>.ItemDetailViewHolder {
        private Participant participant;
        // 头像
        private ImageView avatarView;
        // 图标
        private View deleteView;
        // 名称
        private TextView nameView;


        /**
         * 构造一个ItemParticipantViewHolder
         * @param view
         */
        public ItemParticipantViewHolder(View view) {
            super(view);

            avatarView = (ImageView) view.findViewById(R.id.item_avatar_imageview);
            deleteView = view.findViewById(R.id.item_delete_view);
            // Only the delete badge is wired to this holder's onClick.
            deleteView.setOnClickListener(this);
            nameView = (TextView) view.findViewById(R.id.name_textView);
        }

        /**
         * 绑定数据到视图
         * @param participant
         */
        public void bind(Participant participant) {
            this.participant = participant;
            // The badge is visible only while noAddButton is true, and it is hidden (but still
            // takes up space) otherwise.
            deleteView.setVisibility(noAddButton ? View.VISIBLE : View.INVISIBLE);
            nameView.setText(this.participant.getDisplayName());
            ImageLoader.displayImage(this.participant.getAvatarUrl(), avatarView);
        }


        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.item_delete_view) {
                // Removes the participant bound to this tile, not the one at a position, so it
                // stays correct after other removals.
                removeItem(participant);
            }
        }
    }

}
