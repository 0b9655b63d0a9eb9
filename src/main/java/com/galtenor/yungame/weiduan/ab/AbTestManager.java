/*
 * Assigns this install to A/B test branches and answers which branch a feature should follow. On
 * construction it picks one enabled behavior at random and stores it in preferences.
 * queryServerFixAbGroup, which queryServerFixAbGroupBackground hands to AsyncTask.enqueueOnPool,
 * sends the enabled branch names to the server and records, per behavior, either that behavior's
 * own number or -1. getBehavior resolves a behavior slot by preferring an already frozen choice,
 * then the server record, then the random pick, and by default freezes the result. State lives in
 * preferences keyed by behavior number, except the enabled list, which stays in a field for the
 * life of the singleton.
 */
package com.galtenor.yungame.weiduan.ab;

import android.content.Context;
import android.util.Log;

import com.galtenor.yungame.weiduan.request.Response;
import com.galtenor.yungame.weiduan.task.AsyncTask;
import com.galtenor.yungame.weiduan.utils.ApiRequests;
import com.galtenor.yungame.weiduan.utils.CloudUtils;
import com.galtenor.yungame.weiduan.utils.PreferenceUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * AB测试分组管理：
 * 本地随机分组并缓存，服务器下发的分组会按行为编号缓存并优先使用
 * TAG：lbclda:AbTest
 */
public class AbTestManager {
    /**
     * Created lazily by getInstance; the context passed to the first call is the one kept, and
     * later contexts are ignored.
     */
    public static AbTestManager instance;
    private final Context context;
    /**
     * Built on first use by getEnabledBehaviors and never rebuilt, so switch changes only apply to
     * a new instance.
     */
    private ArrayList<Integer> enabledBehaviors;

    public static AbTestManager getInstance(Context context) {
        if (instance == null) {
            synchronized (AbTestManager.class) {
                if (instance == null) {
                    instance = new AbTestManager(context);
                }
            }
        }
        return instance;
    }

    private AbTestManager(Context context) {
        // Keeps the application context when there is one, so the singleton does not hold a
        // shorter-lived context such as an Activity; a null context is stored as is.
        if (context != null && context.getApplicationContext() != null) {
            this.context = context.getApplicationContext();
        } else {
            this.context = context;
        }
        //随机分配AB组
        randomAssignGroup();
    }

    /**
     * 获取可用的ab测试行为列表
     * 开关未打开的行为不加入列表
     */
    private ArrayList<Integer> getEnabledBehaviors() {
        if (enabledBehaviors == null) {
            enabledBehaviors = new ArrayList<>();
            boolean screenQualityEnabled = AbTestUtils.isEnableAndInAbTestList(context, AbTestUtils.ENABLE_SCREEN_QUALITY_AB_TEST);
            boolean mobileDataPopupEnabled = AbTestUtils.isEnableAndInAbTestList(context, AbTestUtils.ENABLE_MOBILE_DATA_POPUP_AB_TEST);
            boolean lowSpeedPopupEnabled = AbTestUtils.isEnableAndInAbTestList(context, AbTestUtils.ENABLE_LOW_SPEED_POPUP_AB_TEST);
            // Walks the branch table in order. A1 has no switch and is always kept, so with the
            // shown table the list holds A1 and, when its switch is on, J1, and is never empty.
            // The B1 and D1 checks only matter if those behaviors are added to the table.
            for (int i = 0; i < AbTestUnit.AB_BRANCH_CUR.length; i++) {
                int behavior = Integer.parseInt(AbTestUnit.AB_BRANCH_CUR[i][0]);
                boolean enable = true;
                if (!screenQualityEnabled && behavior == AbTestUnit.BEHAVIOR_B1_SCREEN_QUALITY) {
                    enable = false;
                }
                if (!mobileDataPopupEnabled && behavior == AbTestUnit.BEHAVIOR_D1_MOBILE_DATA_POPUP) {
                    enable = false;
                }
                if (!lowSpeedPopupEnabled && behavior == AbTestUnit.BEHAVIOR_J1_AFTER_LOW_SPEED_DIALOG) {
                    enable = false;
                }
                if (enable) {
                    enabledBehaviors.add(behavior);
                }
            }
        }
        return enabledBehaviors;
    }

    /**
     * 子线程请求服务器控制组号
     */
    public void queryServerFixAbGroupBackground() {
        Log.d("lbclda:AbTest", "queryServerFixAbGroup");
        AsyncTask.enqueueOnPool(new Runnable() {
            @Override
            public void run() {
                queryServerFixAbGroup();
            }
        });
    }

    /**
     * 本地没有缓存服务器分组列表时，上报手机端可用分组并请求服务器下发的分组，
     * 结果缓存到本地，并按行为编号记录服务器下发的分组（未下发的记为-1）
     */
    public synchronized void queryServerFixAbGroup() {
        Log.d("lbclda:AbTest", "queryServerFixAbGroup");
        // A non-empty cached answer means the server already answered successfully, so nothing is
        // sent again.
        String str = PreferenceUtils.getString(context, "serverAbTestList", null);
        if (str == null || str.isEmpty()) {
            //分组列表为空，再请求服务器
            ArrayList<Integer> enableAbTestList = getEnabledBehaviors();
            // Joins the enabled branch names with commas and no trailing comma: enabled [0, 9]
            // gives "A1,J1".
            StringBuilder begin = new StringBuilder();
            for (int i = 0; i < enableAbTestList.size(); i++) {
                if (i == enableAbTestList.size() - 1) {
                    begin.append(getBranchNameByBehavior(enableAbTestList.get(i)));
                } else {
                    begin.append(getBranchNameByBehavior(enableAbTestList.get(i))).append(",");
                }
            }
            Response<String> abList = ApiRequests.getAbList(context, begin.toString());
            Log.d("lbclda:AbTest", "serverAbTestList :" + abList.getData());
            if (abList.isSuccess()) {
                // Only the server's answer is kept; after a failure the next start asks again.
                PreferenceUtils.putValue(context, "serverAbTestList",
                        (abList.getData() == null) ? "empty server ab test list" : abList.getData());
                String scServerList = abList.getData();
                // Every branch is first set to -1. A branch the server leaves out then reads as
                // not in that branch, because getBehavior only falls back to the random pick on
                // the -2 default.
                for (String[] branch : AbTestUnit.AB_BRANCH_CUR) {
                    int groupId = Integer.parseInt(branch[0]);
                    PreferenceUtils.putValue(context, "server_ab_test_branch_" + groupId, -1);
                }
                List<String> serverAbList = CloudUtils.parseList(scServerList);
                for (String groupName : serverAbList) {
                    // Names longer than two characters lose their first and last character, so a
                    // quoted "J1" becomes J1, while a bare J1 is kept. Names that match no branch
                    // are skipped, leaving that slot at -1.
                    if (groupName.length() > 2) {
                        groupName = groupName.substring(1, groupName.length() - 1);
                    }
                    int groupId = getBehaviorByBranchName(groupName);
                    if (groupId >= 0) {
                        // Stores the behavior's own number, so getBehavior later returns 9 for
                        // slot 9 and isCurrentBehavior(9) holds.
                        PreferenceUtils.putValue(context, "server_ab_test_branch_" + groupId, groupId);
                    }
                }
                Log.d("lbclda:AbTest", "serverAbList : " + serverAbList);
            }
        } else {
            Log.d("lbclda:AbTest", "have cache serverAbTestList\uff1a" + str);
        }
    }

    /**
     * 随机分组
     */
    public void randomAssignGroup() {
        // A stored behavior of -1 means no random pick was made yet; once made, the pick is kept
        // across restarts.
        int behavior = PreferenceUtils.getInt(context, "random_ab_test_behavior", -1);
        String branchName = PreferenceUtils.getString(context, "random_ab_test_branch", null);
        if (behavior == -1) {
            ArrayList<Integer> enableAbTestList = getEnabledBehaviors();
            Log.d("lbclda:AbTest", "enableAbTestList : " + enableAbTestList);
            // Picks an index in [0, size). With two enabled behaviors, nextInt(2000) yields
            // 0..1999, and dividing by 1000 gives 0 or 1 with equal chance.
            int index = new Random().nextInt(enableAbTestList.size() * 1000) / 1000;
            Log.d("lbclda:AbTest", "random to index : " + index);
            behavior = enableAbTestList.get(index);
            branchName = getBranchNameByBehavior(behavior);
            PreferenceUtils.putValue(context, "random_ab_test_behavior", behavior);
            PreferenceUtils.putValue(context, "random_ab_test_branch", branchName);
        }
        Log.d("lbclda:AbTest", "random assign branch is: " + behavior + " : " + branchName);
    }

    /**
     * 根据标识分组的数字 返回 分组英文描述
     *
     * @param minorBranchCode 分组数字
     * @return 分组英文描述，未找到返回unknown
     */
    public String getBranchNameByBehavior(int minorBranchCode) {
        // Linear search over the branch table. A code not in it, such as 1 for B1 with the shown
        // table, yields unknown.
        String branchName = "unknown";
        for (String[] group : AbTestUnit.AB_BRANCH_CUR) {
            int bc = Integer.parseInt(group[0]);
            if (bc == minorBranchCode) {
                branchName = group[1];
                break;
            }
        }
        Log.d("lbclda:AbTest", "getBranchName : " + minorBranchCode + " name:" + branchName);
        return branchName;
    }

    /**
     * @return 返回英文分组描述 如：[A1, J1]，没有分组时返回empty
     */
    public String getBranchNameListStr() {
        String str = PreferenceUtils.getString(context, "branch_name_list_str", null);
        if (str == null) {
            List<String> branchList = new ArrayList<>();
            for (String[] group : AbTestUnit.AB_BRANCH_CUR) {
                int groupId = Integer.parseInt(group[0]);
                // Reads with isSave false, so building this label freezes no branch choice. A
                // branch is listed when its slot resolves to its own number: server slots A1=-1
                // and J1=9 give [J1].
                int currentBehavior = getBehavior(groupId, false);
                if (currentBehavior == Integer.parseInt(group[0])) {
                    branchList.add(group[1]);
                }
            }
            if (branchList.isEmpty()) {
                str = "empty";
            } else {
                str = branchList.toString();
            }
        }
        //服务器分组列表已缓存后才缓存分组字母串
        String serverList = PreferenceUtils.getString(context, "serverAbTestList", null);
        // The string is cached only once the server list is stored, so labels built from the
        // random pick before the server answers are recomputed on later calls.
        if (serverList != null && !serverList.isEmpty()) {
            PreferenceUtils.putValue(context, "branch_name_list_str", str);
        }
        Log.d("lbclda:AbTest", "getBranchNameListStr : " + str);

        return str;
    }

    /**
     * 根据英文分组描述 获取对应的分组数字
     *
     * @param branchName 英文分组描述
     * @return 分组数字，未找到返回-1
     */
    public int getBehaviorByBranchName(String branchName) {
        // Exact, case-sensitive match on the name column; a null name matches nothing and gives
        // -1.
        int groupId = -1;
        for (String[] group : AbTestUnit.AB_BRANCH_CUR) {
            if (group[1].equals(branchName)) {
                groupId = Integer.parseInt(group[0]);
                break;
            }
        }
        Log.d("lbclda:AbTest", "getBehaviorByBranchName :" + branchName + " behavior:" + groupId);
        return groupId;
    }

    /**
     * 当前分组是否属于该行为
     */
    public boolean isCurrentBehavior(int behavior) {
        // Resolves this behavior's slot, and freezes it, before comparing.
        int currentBehavior = getBehavior(behavior);
        return checkSubsetBehavior(currentBehavior, behavior);
    }

    /**
     * F1 covers B1 and C1. With current 5, behavior 1 or 2 also counts as current; otherwise only
     * an exact match does.
     */
    public boolean checkSubsetBehavior(int currentBehavior, int behavior) {
        if (currentBehavior == AbTestUnit.BEHAVIOR_F1_DYNAMIC_STREAM_SCREEN_QUALITY) {
            if (behavior == AbTestUnit.BEHAVIOR_B1_SCREEN_QUALITY ||
                    behavior == AbTestUnit.BEHAVIOR_C1_DYNAMIC_STREAM) {
                //按F方案来
                return true;
            }
        }
        return currentBehavior == behavior;
    }

    public int getBehavior(int minorBranchCode) {
        return getBehavior(minorBranchCode, true);
    }

    /**
     * 获取当前分组值
     *
     * @return 分组号
     */
    public int getBehavior(int minorBranchCode, boolean isSave) {
        int currentBehavior;
        //1.优先分组已经存在
        //2.其次服务器下发的分组，没有则用随机分组
        int selectBranchCode = PreferenceUtils.getInt(context, "select_ab_test_branch_" + minorBranchCode, -2);
        if (selectBranchCode != -2) {
            currentBehavior = selectBranchCode;
        } else {
            // Negative codes have no slot and resolve to -1.
            if (minorBranchCode >= 0) {
                //以服务器为准
                int sc = PreferenceUtils.getInt(context, "server_ab_test_branch_" + minorBranchCode, -2);
                if (sc != -2) {
                    currentBehavior = sc;
                } else {
                    // Without a server record, every slot resolves to the same random pick, so
                    // only the randomly chosen behavior reports itself as current.
                    currentBehavior = PreferenceUtils.getInt(context, "random_ab_test_behavior", -1);
                }
            } else {
                currentBehavior = -1;
            }
            // Once saved, the select key wins on every later call. A server answer arriving
            // afterwards then does not change a slot already read with isSave true.
            if (isSave) {
                PreferenceUtils.putValue(context, "select_ab_test_branch_" + minorBranchCode, currentBehavior);
            }
        }
        Log.d("lbclda:AbTest", "getBehavior : " + minorBranchCode + " current : " + currentBehavior);
        return currentBehavior;
    }

    /**
     * 判断该行为是否在可用分组列表中
     */
    public boolean isBehaviorEnable(int behavior) {
        // Checks the cached enabled list, so the result reflects the switches as they were read
        // when the list was built.
        List<Integer> abList = getEnabledBehaviors();
        for (int e : abList) {
            if (e == behavior) {
                return true;
            }
        }
        return false;
    }

}
