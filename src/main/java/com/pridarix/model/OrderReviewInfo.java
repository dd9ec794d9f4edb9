package com.pridarix.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A plan purchase as chosen on the price screen, handed to the order review screen. period: 1 year,
 * 2 month, 3 day. The option is the timed line (PSTN minutes) bought with the plan.
 */
public class OrderReviewInfo implements Parcelable {
    public final int memberCount;
    public final int totalFee;
    public final int unitPrice;
    public final int period;
    public final boolean optionSelected;
    public final int optionFee;
    public final String optionName;
    /** The option's minutes; 0 without an option. */
    public final int optionId;
    /** What the order is, e.g. 升级 or 续费; sent as the order's description. */
    public final String planId;

    public OrderReviewInfo(int memberCount, int totalFee, int unitPrice, int period, boolean optionSelected,
                           int optionFee, String optionName, int optionId, String planId) {
        this.memberCount = memberCount;
        this.totalFee = totalFee;
        this.unitPrice = unitPrice;
        this.period = period;
        this.optionSelected = optionSelected;
        this.optionFee = optionFee;
        this.optionName = optionName;
        this.optionId = optionId;
        this.planId = planId;
    }

    protected OrderReviewInfo(Parcel in) {
        this(in.readInt(), in.readInt(), in.readInt(), in.readInt(), in.readInt() != 0, in.readInt(),
                in.readString(), in.readInt(), in.readString());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(memberCount);
        dest.writeInt(totalFee);
        dest.writeInt(unitPrice);
        dest.writeInt(period);
        dest.writeInt(optionSelected ? 1 : 0);
        dest.writeInt(optionFee);
        dest.writeString(optionName);
        dest.writeInt(optionId);
        dest.writeString(planId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<OrderReviewInfo> CREATOR = new Creator<OrderReviewInfo>() {
        @Override
        public OrderReviewInfo createFromParcel(Parcel in) {
            return new OrderReviewInfo(in);
        }

        @Override
        public OrderReviewInfo[] newArray(int size) {
            return new OrderReviewInfo[size];
        }
    };
}
