/*
 * Defines the numeric A/B behavior codes and the table of branches currently in play. The manager
 * and utilities read this table to map codes to names and to decide which switches matter.
 */
package com.galtenor.yungame.weiduan.ab;

import java.util.ArrayList;

/**
 * AB测试行为编号与当前启用的分支
 */
public interface AbTestUnit {
    //A1方案(默认画质)
    int BEHAVIOR_A1_DEFAULT_SCREEN_QUALITY = 0;
    //B1方案(画质)
    int BEHAVIOR_B1_SCREEN_QUALITY = 1;
    //C1方案(启用动态码流)
    int BEHAVIOR_C1_DYNAMIC_STREAM = 2;
    //D1方案(移动网络弹框)
    int BEHAVIOR_D1_MOBILE_DATA_POPUP = 3;
    //E1方案(低速弹框)
    int BEHAVIOR_E1_LOW_NETWORK_SPEED_POPUP = 4;
    //F1方案(动态码流与画质)
    int BEHAVIOR_F1_DYNAMIC_STREAM_SCREEN_QUALITY = 5;
    int BEHAVIOR_G1_AFTER_NINETY_HIGH_DOWNLOAD = 6;
    int BEHAVIOR_H1_AFTER_NINETY_LIMIT_DOWNLOAD = 7;
    int BEHAVIOR_I1_AFTER_NINETY_LIMIT_DOWNLOAD = 8;
    //低速弹框
    int BEHAVIOR_J1_AFTER_LOW_SPEED_DIALOG = 9;

    /**
     * 当前启用的AB分支：{行为编号, 分支名}
     */
    String[][] AB_BRANCH_CUR = createAbBranchCur();

    /**
     * Each row is {code as a decimal string, name}. Callers parse column 0 with Integer.parseInt,
     * so codes must stay numeric. Only A1 and J1 are listed.
     */
    static String[][] createAbBranchCur() {
        ArrayList<String[]> branchList = new ArrayList<>();
        branchList.add(new String[]{BEHAVIOR_A1_DEFAULT_SCREEN_QUALITY + "", "A1"});
        //低速弹框
        branchList.add(new String[]{BEHAVIOR_J1_AFTER_LOW_SPEED_DIALOG + "", "J1"});
        String[][] result = new String[branchList.size()][2];
        for (int i = 0; i < branchList.size(); i++) {
            result[i] = branchList.get(i);
        }

        return result;
    }

}
