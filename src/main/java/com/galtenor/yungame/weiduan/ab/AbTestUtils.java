/*
 * Decides whether an A/B switch is on by reading a public static int field of a YunConfig class
 * through reflection, falling back to a second class name and then to a default.
 * isEnableAndInAbTestList combines that value with whether the switch's behavior is in the current
 * branch table. It stores the result in preferences, so the first answer is reused on every later
 * call.
 */
package com.galtenor.yungame.weiduan.ab;

import android.content.Context;
import android.util.Log;

import com.galtenor.yungame.weiduan.utils.PreferenceUtils;

import java.lang.reflect.Field;

public class AbTestUtils {
    public static final String ENABLE_SCREEN_QUALITY_AB_TEST = "ENABLE_SCREEN_QUALITY_AB_TEST";
    public static final String ENABLE_MOBILE_DATA_POPUP_AB_TEST = "ENABLE_MOBILE_DATA_POPUP_AB_TEST";
    public static final String ENABLE_LOW_SPEED_POPUP_AB_TEST = "ENABLE_LOW_SPEED_POPUP_AB_TEST";

    public static boolean enableAbTest(Context context, String keyName) {
        // Only the value 1 turns a switch on; a field that cannot be read falls back to the
        // default 0, which leaves it off.
        return getAbConfigInt(context, keyName, 0) == 1;
    }

    public static boolean isInAbTestList(String keyName) {
        boolean isIn  = false;
        // Maps each known key to its behavior and checks the table; with only A1 and J1 listed,
        // only the low-speed key returns true.
        for (int i = 0; i < AbTestUnit.AB_BRANCH_CUR.length; i++) {
            int behavior = Integer.parseInt(AbTestUnit.AB_BRANCH_CUR[i][0]);
            if (behavior == AbTestUnit.BEHAVIOR_B1_SCREEN_QUALITY && ENABLE_SCREEN_QUALITY_AB_TEST.equals(keyName)) {
                isIn = true;
            }
            if (behavior == AbTestUnit.BEHAVIOR_D1_MOBILE_DATA_POPUP && ENABLE_MOBILE_DATA_POPUP_AB_TEST.equals(keyName)) {
                isIn = true;
            }
            if (behavior == AbTestUnit.BEHAVIOR_J1_AFTER_LOW_SPEED_DIALOG && ENABLE_LOW_SPEED_POPUP_AB_TEST.equals(keyName)) {
                isIn = true;
            }
        }
        return isIn;
    }

    /**
     * 开关已打开且对应分支在当前分支列表中，结果缓存到本地
     */
    public static boolean isEnableAndInAbTestList(Context context, String keyName) {
        // -1 means not yet cached; 0 and 1 are the stored answers.
        int ec = PreferenceUtils.getInt(context, "enable_and_list_" + keyName, -1);
        boolean eca = false;
        if (ec == 0) {
            eca = false;
        } else if (ec == 1) {
            eca = true;
        } else {
            boolean enable = enableAbTest(context, keyName);
            boolean inList = isInAbTestList(keyName);
            Log.d("lbclda:AbControl", "isEnableAndInAbTestList : " + enable + " in:" + inList);
            eca = enable && inList;
            PreferenceUtils.putValue(context, "enable_and_list_" + keyName, eca?1:0);
        }
        Log.d("lbclda:AbControl", "isEnableAndInAbTestList : " + keyName + " res:" + eca);
        return eca;
    }

    /**
     * 通过反射读取YunConfig中的开关值，失败时读取旧包名下的配置
     */
    public static int getAbConfigInt(Context context, String keyName, int defValue) {
        int result = defValue;
        try {
            // Loads the class without initializing it and reads the named field as a static int.
            // Any failure, such as a missing class, a missing field or a field that cannot be read
            // as int, goes to the old class name.
            Class<?> clazz = Class.forName("com.galtenor.yunmain.config.YunConfig", false, context.getClassLoader());
            Field isFreeStream = clazz.getField(keyName);
            result = isFreeStream.getInt(null);
            Log.d("lbclda:AbControl","getYunConfigInt key : " + keyName + " value:" + result);
        } catch (Exception e) {
            Log.d("lbclda:AbControl","getYunConfigInt Exception");
            result = getAbOldConfigInt(context, keyName, defValue);
        }
        return result;
    }

    /**
     * 通过反射读取旧包名下YunConfig中的开关值，失败返回默认值
     */
    public static int getAbOldConfigInt(Context context, String keyName, int defValue) {
        int result = defValue;
        try {
            // Same lookup under the older class name; if this also fails, defValue is returned
            // unchanged.
            Class<?> clazz = Class.forName("com.excean.yunmain.config.YunConfig", false, context.getClassLoader());
            Field isFreeStream = clazz.getField(keyName);
            result = isFreeStream.getInt(null);
            Log.d("lbclda:AbControl","getAbOldConfigInt key : " + keyName + " value:" + result);
        } catch (Exception e) {
            Log.d("lbclda:AbControl","getAbOldConfigInt Exception");
        }

        return result;
    }
}
