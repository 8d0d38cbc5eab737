/*
 * Supplies the pages of a swipeable main screen: a full menu at index 0, the launcher at 1 and a
 * SmartID page at 2. The constructor creates the three fragments once, and getItem and the
 * accessors return those same instances. Guest users get a count of two, which hides the SmartID
 * page. Each page is titled by a drawable rather than text.
 */
package com.ellanix.workon_tablet.navpager;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.ellanix.workon_tablet.R;
import com.ellanix.workon_tablet.application.LoginInfo;
import com.ellanix.workon_tablet.fragment.FullMenuFragment;
import com.ellanix.workon_tablet.fragment.LauncherFragment;
import com.ellanix.workon_tablet.fragment.SmartIDFragment;

public class NavPagerAdapter extends FragmentPagerAdapter {
    public static final int PAGE_TITLE_TYPE_TEXT = 0;
    public static final int PAGE_TITLE_TYPE_DRAWABLE = 1;

    protected Context mContext;

    private int mDefaultItem = 1; // 디폴트 페이지 - 홈 인덱스

    protected FullMenuFragment mFullMenuFragment;
    protected LauncherFragment mLauncherFragment;
    protected SmartIDFragment mSmartIDFragment;



    public NavPagerAdapter(FragmentManager fm, Context context) {
        super(fm);
        this.mContext = context;
        mFullMenuFragment = new FullMenuFragment();
        mLauncherFragment = new LauncherFragment();
        mSmartIDFragment = new SmartIDFragment();
    }

    @Override
    public Fragment getItem(int i) {
        Fragment fragment = null;

        // Any index above 1 maps to the SmartID fragment.
        if (i == 0)
            fragment = mFullMenuFragment;
        else if (i == 1)
            fragment= mLauncherFragment;
        else
            fragment= mSmartIDFragment;

        return fragment;
    }

    @Override
    public int getCount() {
        // Checks the guest id against LoginInfo on every call, so the count follows the current
        // login.
        if(LoginInfo.getUserId(mContext).equals(LoginInfo.GUEST_ID))
            return 2;
        return 3;
    }

    @Override
    public CharSequence getPageTitle(int pageNumber) {
        return null;
    }

    /**
     * Picks the title art by the same index scheme as getItem, and indexes other than 0 and 1 get
     * title_sub_2.
     */
    public Drawable getPageTitleDrawable(int pageNumber) {

        if (pageNumber==0){
            return mContext.getResources().getDrawable(R.drawable.title_sub_1);
        } else if (pageNumber==1){
            return mContext.getResources().getDrawable(R.drawable.title_main);
        } else {
            return mContext.getResources().getDrawable(R.drawable.title_sub_2);
        }
    }
    public int getSmartIDPage(){
        return 2;
    }
    public FullMenuFragment getFullMenuFragment(){
        return mFullMenuFragment;
    }
    public LauncherFragment getLauncherFragment(){
        return mLauncherFragment;
    }
    public SmartIDFragment getSmartIDFragment(){
        return mSmartIDFragment;
    }

    /**
     * Because getPageTitle here returns null, this gives PAGE_TITLE_TYPE_DRAWABLE unless a
     * subclass overrides it.
     */
    public int getDefaultPageTitleType() {
        return getPageTitle(mDefaultItem) != null ? PAGE_TITLE_TYPE_TEXT : PAGE_TITLE_TYPE_DRAWABLE;
    }

    /**
     * Returns this so the call can be chained after the constructor.
     */
    public NavPagerAdapter setDefaultPage(int pageNumber) {
        mDefaultItem = pageNumber;
        return this;
    }

    public int getDefaultPage() {
        return mDefaultItem;
    }
}
