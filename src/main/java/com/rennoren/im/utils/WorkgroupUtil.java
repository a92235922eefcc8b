/*
 * Keeps a per-workgroup "already opened" flag in private preferences keyed by workgroup id. It
 * also removes a workgroup and its messages from the local database and announces the removal by
 * broadcast. Comma-separated member mobile lists are put into locale-collated order. On a
 * successful creation response, the returned workgroup is stored in the local database.
 */
package com.rennoren.im.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.rennoren.im.IMSDK;
import com.rennoren.im.WorkgroupConstants;
import com.rennoren.im.db.MessageDB;
import com.rennoren.im.entities.chat.WorkgroupEntity;
import com.rennoren.im.network.HttpResult;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONObject;

public class WorkgroupUtil {
    /**
     * The preferences store is opened when the class loads, so IMSDK must already have a context
     * before any method here is first called.
     */
    private static SharedPreferences sWorkgroupPref = IMSDK.getContext()
            .getSharedPreferences("used_workgroups", Context.MODE_PRIVATE);

    public static boolean isFirstOpenThisWorkgroup(String wId) {
        // An id with no stored entry reads as false, so a workgroup never seen before counts as a
        // first open.
        boolean isUsed = sWorkgroupPref.getBoolean(wId, false);
        return !isUsed;
    }

    public static void setFirstOpenThisWorkgroup(String wId, boolean isFirst) {
        SharedPreferences.Editor editor = sWorkgroupPref.edit();
        // The stored value is the inverse of isFirst: passing false marks the workgroup used, and
        // isFirstOpenThisWorkgroup then returns false. commit writes synchronously.
        editor.putBoolean(wId, !isFirst);
        editor.commit();
    }

    public static void kickout(String wId) {
        MessageDB.deleteWorkgroup(wId);
        MessageDB.deleteMessageByWId(wId);

        // broadcast KICKOUT message
        Intent kickoutIntent = new Intent(WorkgroupConstants.ACTION_KICKOUT);
        // Receivers of ACTION_KICKOUT get the removed workgroup id from the "chatId" extra.
        kickoutIntent.putExtra("chatId", wId);
        IMSDK.getContext().sendBroadcast(kickoutIntent);
    }

    /**
     * Sorts a comma-separated list of member mobiles by locale collation.
     *
     * @param memberMobiles comma-separated mobiles
     * @return the sorted mobiles joined with commas, or an empty string
     */
    public static String sortMemberMobiles(String memberMobiles) {
        String memberNamesStr = "";

        // Null or empty input skips sorting and returns "".
        if (!TextUtils.isEmpty(memberMobiles)) {
            List<String> list = new ArrayList<String>();
            // split drops trailing empty entries, so "b,a," yields [b, a], while an inner empty
            // entry as in "a,,b" is kept and sorted.
            String[] array = memberMobiles.split(",");
            for (int i = 0; i < array.length; i++) {
                list.add(array[i]);
            }

            Collections.sort(list, new Comparator<String>() {
                @Override
                public int compare(String lhs, String rhs) {
                    // Collator.getInstance follows the default locale's rules rather than raw char
                    // codes.
                    return Collator.getInstance().compare(lhs, rhs);
                }
            });

            // Rejoins with commas and no trailing separator, e.g. "139,138" becomes "138,139".
            for (int i = 0; i < list.size(); i++) {
                memberNamesStr += list.get(i);
                if (i != list.size() - 1) {
                    memberNamesStr += ",";
                }
            }

        }
        return memberNamesStr;
    }

    public static void createSingleMemberWorkgroupAndStartChat(final Activity uiActivity,
            final String mobile) {
    }

    static class CreateWorkgroupTask extends AsyncTask<String, Void, HttpResult> {
        private Activity mActivity;

        public CreateWorkgroupTask(Activity uiActivity) {
            mActivity = uiActivity;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected HttpResult doInBackground(String... params) {
            // The mobile is expected as the first execute argument.
            String mobile = params[0];
            return null;
        }

        @Override
        protected void onPostExecute(HttpResult result) {
            // Only a non-null successful result is parsed, turned into a WorkgroupEntity and
            // inserted locally.
            if (result != null && result.isSuccess()) {
                JSONObject data = result.getDataObject();
                String wId = data.optString("id");

                WorkgroupEntity workgroup = WorkgroupEntity.fromJson(data);
                MessageDB.insertWorkGroup(workgroup);
            }
        }
    }
}
