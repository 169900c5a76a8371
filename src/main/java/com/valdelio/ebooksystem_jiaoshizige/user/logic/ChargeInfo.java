/*
 * Gson-mapped recharge payload holding the user, the card and the recharge type, which defaults to
 * "1".
 */
package com.valdelio.ebooksystem_jiaoshizige.user.logic;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ChargeInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    @SerializedName("user_name")
    public String username = "";
    @SerializedName("card_id")
    public String cardId = "";
    @SerializedName("recharge_type")
    public String rechargeType = "1";
}
