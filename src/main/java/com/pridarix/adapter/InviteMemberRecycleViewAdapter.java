/*
 * Shows the members being invited as a grid of tiles, four per row, followed by an add tile and a
 * delete-mode toggle tile. getItemCount adds these two action tiles to the member count, or
 * returns only the add tile when there are no members. bindItemViewHolder picks the tile kind from
 * the position, and sets actionType so the holder's onClick knows whether to call the add listener
 * or flip delete mode. In delete mode each member tile shows a delete badge that removes that
 * member. updateListHeight rebinds the grid and resizes the given RecyclerView to fit the number
 * of rows.
 */
package com.pridarix.adapter;

import android.content.Context;
import androidx.recyclerview.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.free.circleimageview.SelectableRoundedImageView;
import com.pridarix.R;
import com.pridarix.adapter.base.BaseRecycleViewHolder;
import com.pridarix.adapter.base.BaseRecyclerViewAdapter;
import com.pridarix.model.Member;
import com.pridarix.util.ImageLoader;
import com.obvora.model.MemberList;
import com.tornado.util.DisplayUtil;

import java.util.ArrayList;

public class InviteMemberRecycleViewAdapter extends BaseRecyclerViewAdapter<Member> {
    /**
     * Its layout height is rewritten by updateListHeight to match the number of tile rows.
     */
    private RecyclerView recyclerView;
    private AddClickListener addListener;
    private boolean deleteMode = false;

    public interface AddClickListener {
        void onAddClick();
    }

    public InviteMemberRecycleViewAdapter(Context context, RecyclerView recyclerView) {
        super(context, new ArrayList<Member>());
        this.recyclerView = recyclerView;
    }

    public ItemViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.item_rcv_invite_member, parent, false);
        return new ItemViewHolder(view);
    }

    /**
     * 获取会议成员
     * @param position
     * @return
     */
    public Member getMember(int position) {
        return items.get(position);
    }

    /**
     * 返回成员列表中参会成员信息
     * @return
     */
    public MemberList getMemberInfos() {
        MemberList memberInfos = new MemberList();
        for (int i = 0; i < items.size(); i++) {
            Member member = items.get(i);
            // Each UI member is converted into a com.obvora.model.Member built from its display
            // name and user name.
            memberInfos.put(new com.obvora.model.Member(member.getDisplayName(), member.getUserName()));
        }

        return memberInfos;
    }

    public void bindItemViewHolder(ItemViewHolder holder, int position) {
        holder.deleteView.setVisibility(View.INVISIBLE);
        // Uses the base count, not this class's padded getItemCount, to detect an empty member
        // list. In that case the only position, 0, is the add tile.
        if (super.getItemCount() == 0) {
            holder.avatarView.setBorderWidthDP(0);
            holder.nameView.setText("");
            holder.avatarView.setImageResource(R.drawable.btn_add_member_item_selector);
            holder.actionType = 1;
        } else if (position == getItemCount() - 2) {
            holder.avatarView.setBorderWidthDP(0);
            holder.nameView.setText("");
            holder.avatarView.setImageResource(R.drawable.btn_add_member_item_selector);
            holder.actionType = 1;
        } else if (position == getItemCount() - 1) {
            holder.avatarView.setBorderWidthDP(0);
            holder.nameView.setText("");
            // The toggle's icon shows which delete mode the next tap switches to.
            holder.avatarView.setImageResource(deleteMode ? R.drawable.btn_delete_done_item_selector : R.drawable.btn_delete_member_item_selector);
            holder.actionType = 2;
        } else {
            Member member = items.get(position);
            holder.avatarView.setBorderWidthDP(1);
            holder.nameView.setText(member.getDisplayName());
            holder.deleteView.setVisibility(deleteMode ? View.VISIBLE : View.INVISIBLE);
            // A new listener is built on each bind and captures this position. Removing an entry
            // calls updateListHeight, which rebinds every tile, so the remaining tiles get
            // listeners for their new positions.
            holder.deleteView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    items.remove(position);
                    updateListHeight();
                }
            });

            holder.actionType = 0;
            ImageLoader.displayImage(member.getAvatarUrl(), holder.avatarView);
        }
    }

    public void setAddListener(AddClickListener listener) {
        this.addListener = listener;
    }

    /**
     * Does not notify or resize. The new tile shows only after updateListHeight or another
     * refresh.
     */
    public void addMember(Member member) {
        if (member != null) {
            items.add(member);
        }
    }

    /**
     * Replaces the whole list and then rebinds and resizes the grid.
     */
    public void setMembers(ArrayList<Member> members) {
        items.clear();
        items.addAll(members);
        updateListHeight();
    }

    @Override
    public Object getItem(int position) {
        return getMember(position);
    }

    @Override
    public int getItemCount() {
        int officialCount = super.getItemCount();
        // Example: 0 members gives 1 tile (add only), and 4 members gives 6 tiles.
        return officialCount == 0 ? 1 : officialCount + 2;
    }

    /**
     * 此处可通过items大小更改RecycleView的大小
     */
    public void updateListHeight() {
        int officialCount = getItemCount();
        // Ceiling division by four tiles per row. For example, 7 tiles gives 7/4 = 1 plus 1 for
        // the remainder, which is 2 rows.
        int rowsCount = officialCount / 4 + (officialCount % 4 == 0 ? 0 : 1);
        // A count of 1 means only the add tile remains. Delete mode is turned off because there is
        // nothing left to delete.
        if (officialCount == 1) {
            deleteMode = false;
        }

        super.notifyDataSetChanged();
        // Each row is 76dp converted to pixels, so 2 rows give 152dp.
        recyclerView.getLayoutParams().height = rowsCount * DisplayUtil.dpToPx(76.0F, context);
    }

    /**
     * 获取所有会议成员名称
     * @return
     */
    public ArrayList<String> getMemberNames() {
        ArrayList<String> nameList = new ArrayList<String>();
        for (Member member : items) {
            if (member != null) {
                nameList.add(member.getUserName());
            }
        }

        return nameList;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItemViewHolder((ItemViewHolder)holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    protected class ItemViewHolder extends BaseRecycleViewHolder {
        public SelectableRoundedImageView avatarView;
        public TextView nameView;
        public View deleteView;
        public int actionType = 0; // 0：无动作； 1:添加； 2：删除

        /**
         * 构造一个ItemViewHolder
         * @param view
         */
        public ItemViewHolder(View view) {
            super(view);

            // 点击事件
            view.setOnClickListener(this);

            avatarView = (SelectableRoundedImageView) view.findViewById(R.id.itemAvatarImageView);
            nameView = (TextView) view.findViewById(R.id.nameTextView);
            deleteView = view.findViewById(R.id.itemDeleteView);
        }

        @Override
        public void onClick(View v) {
            // actionType 0 (a member tile) does nothing on a tap. Type 2 flips deleteMode and
            // rebinds everything, so the badges and the toggle icon update together.
            switch (actionType) {
                case 1:
                    if (addListener != null) {
                        addListener.onAddClick();
                    }
                    break;
                case 2:
                    deleteMode = !deleteMode;
                    notifyDataSetChanged();
                    break;
            }
        }
    }

}
