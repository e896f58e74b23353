/*
 * Defines the string key names for role, zone, party, balance and account fields, and a
 * GalaSdkIFunction whose call ignores its input and returns an empty string.
 */
package com.rendario.sdkbase;

import android.app.Activity;

import com.rendario.galabasesdk.base.interfaces.GalaSdkIFunction;

public class BaseUpdateUserInfoFunction implements GalaSdkIFunction {

    /**
     * Holds constants only: each field names one user or role attribute, and its string value is
     * the literal key, spelled as it stands (for example rolecTime).
     */
    public class UserInfoParamKey{
        public static final String PARAMS_ROLEID="roleId";
        public static final String PARAMS_VIP="vip";
        public static final String PARAMS_ROLENAME="roleName";
        public static final String PARAMS_ROLELEVEL="roleLevel";
        public static final String PARAMS_ZONENAME="zoneName";
        public static final String PARAMS_ZONEID="zoneId";
        public static final String PARAMS_PROFESSION="profession";
        public static final String PARAMS_PROFESSIONID="professionId";
        public static final String PARAMS_PARTYNAME="partyName";
        public static final String PARAMS_PARTYID="partyId";
        public static final String PARAMS_POWER="power";
        public static final String PARAMS_PARTYROLEID="partyRoleId";
        public static final String PARAMS_PARTYROLENAME="partyRoleName";
        public static final String PARAMS_TYPE="type";
        public static final String PARAMS_CHANNEL = "channel";
        public static final String PARAMS_GENDER = "gender";
        public static final String PARAMS_BALANCENUM = "balanceNum";
        public static final String PARAMS_BALANCENAME = "balanceName";
        public static final String PARAMS_SDKACCOUNTID = "sdkAccountId";
        public static final String PARAMS_ROLECTIME = "rolecTime";
    }
    /**
     * Returns an empty string for any input, including null data, and does not use the activity.
     */
    @Override
    public Object call(String data, Activity activity) {
        return "";
    }

}
