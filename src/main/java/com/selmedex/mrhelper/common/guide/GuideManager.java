/*
 * Shows one beginner guide overlay at a time and records finished steps through GuideCache.
 * showGuide plays a click-style TourGuide on a view only while its key is unset and guides are
 * enabled; disableGuide marks the key done and removes the overlay. A single static instance and
 * the shared fade animations are built on the first getInstance call, and onDestory clears it so
 * the next call binds a new Activity.
 */
package com.selmedex.mrhelper.common.guide;

import android.app.Activity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import com.selmedex.mrhelper.R;
import com.selmedex.mrhelper.common.utils.InfoTip;
import com.selmedex.mrhelper.ui.common.widget.tourguide.Overlay;
import com.selmedex.mrhelper.ui.common.widget.tourguide.Pointer;
import com.selmedex.mrhelper.ui.common.widget.tourguide.ToolTip;
import com.selmedex.mrhelper.ui.common.widget.tourguide.TourGuide;

/**
 * 管理当前应弹出的指南
 *
 */
public class GuideManager {


    /**
     * Only the Activity passed when this instance was first built is used until onDestory resets
     * it.
     */
    private static GuideManager mGuideManager;
    private Activity mAct;
    private static Animation enterAnimation;
    private static Animation exitAnimation;
    private TourGuide mCurrTourGuide;

    private boolean enable = true;

    public GuideManager(Activity act){
        mAct = act;
    }

    public static GuideManager getInstance(Activity act) {

        if (mGuideManager == null) {
            mGuideManager = new GuideManager(act);
            // Fades in over 600 ms and keeps the final opacity; built once and reused by every
            // overlay.
            enterAnimation = new AlphaAnimation(0f, 1f);
            enterAnimation.setDuration(600);
            enterAnimation.setFillAfter(true);

            exitAnimation = new AlphaAnimation(1f, 0f);
            exitAnimation.setDuration(600);
            exitAnimation.setFillAfter(true);
        }
        return mGuideManager;
    }


    public void showGuide(String TAG, View view, String title, int gravity) {
        if( !GuideCache.getGuide(TAG) && enable){//获取当前状态，如果没点过，则显示出来
            mCurrTourGuide = TourGuide.init(mAct).with(TourGuide.Technique.Click)
                    .setPointer(new Pointer())
                    .setToolTip(new ToolTip()
                            .setTitle(title)
                            .setGravity(gravity))
                    .setOverlay(new Overlay()
                            .setStyle(Overlay.Style.Rectangle)
                            .setEnterAnimation(enterAnimation)
                            .setExitAnimation(exitAnimation)
                            .setBackgroundColor(mAct.getResources().getColor(R.color.main_home_nav_btn_green)));
            mCurrTourGuide.playOn(view);
        }
    }

    public boolean disableGuide(String TAG) {
        // Returns whether the step was done before this call; repeating a key returns true and
        // does nothing.
        boolean shown = GuideCache.getGuide(TAG);
        if (!shown) {
            GuideCache.setGuide(TAG, "true");
            if (mCurrTourGuide != null) {
                mCurrTourGuide.cleanUp();
            }

            // Closing tips appear only after the last step of each guide sequence.
            if(TAG.equals(GuideCache.HOME_GUIDE_4)){
                InfoTip.show(mAct, "开启你的学习之路!");
            }else if(TAG.equals(GuideCache.TEACHER_GUIDE_3)){
                InfoTip.show(mAct, "开启你的教学之旅!");
            }
        }
        return shown;
    }

    public void dismissAll(){
        if(mCurrTourGuide!=null){
            mCurrTourGuide.cleanUp();
        }
        // Blocks showGuide for all keys until enable() runs; cached flags are untouched.
        enable = false;
    }

    public void enable(){
        enable = true;
    }

    public void onDestory(){
        mGuideManager = null;
        mCurrTourGuide = null;
    }


}
