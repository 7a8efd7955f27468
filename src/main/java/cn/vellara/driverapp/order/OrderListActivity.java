/*
 * Pages three fixed fragments (new orders, servicing orders and the "my" page, in that order) and
 * keeps the three indicator views in step with the page. A swipe reaches onPageSelected and a tap
 * reaches setCurrentTab; both clear every indicator and then highlight one, so only the current
 * page's indicator is marked. In onCreate, initFragement must run before the adapter is set and
 * before handlePushCommand, which may switch tabs and indexes both mTabIndicator and the pager.
 * Once the user-info refresh ends, successful or not, an audit dialog may send the user to a web
 * page.
 */
package cn.vellara.driverapp.order;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.vellara.driverapp.BaseActivity;
import cn.vellara.driverapp.R;
import cn.vellara.driverapp.WebActivity;
import cn.vellara.driverapp.common.Constants;
import cn.vellara.driverapp.common.Urls;
import cn.vellara.driverapp.common.UserCenter;
import cn.vellara.driverapp.message.MessageListActivity;
import cn.vellara.driverapp.my.MyFragment;
import cn.vellara.driverapp.order.neworder.NewOrderTabFragment;
import cn.vellara.driverapp.order.servicingorder.ServicingOrderListFragment;
import cn.vellara.driverapp.push.PushHelper;
import cn.vellara.driverapp.service.VellaraService;
import cn.vellara.driverapp.utils.DLog;
import cn.vellara.driverapp.utils.SystemUtil;
import cn.vellara.driverapp.utils.TokenUtils;
import cn.vellara.driverapp.utils.VersionHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Main screen: three tab fragments in a ViewPager with matching indicators. On create it also
 * starts VellaraService, handles a push command and refreshes user info.
 */
public class OrderListActivity extends BaseActivity implements View.OnClickListener {
    public static final String EXTRA_CHECK_STARTED_ORDER = "CHECK_STARTED_ORDER";
    private FragmentPagerAdapter mAdapter;
    /**
     * List order is page order and must match the order of mTabIndicator: 0 new orders, 1
     * servicing orders, 2 "my".
     */
    private List<Fragment> mTabs = new ArrayList<Fragment>();
    private ViewPager mViewPager;
    /**
     * Filled by initTabIndicator in the same order as mTabs.
     */
    private List<View> mTabIndicator = new ArrayList<View>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        keepScreenOn();
        DLog.d("orderlist oncreate called");
        setContentView(R.layout.activity_orders);
        addSupportActionBar();

        if (Constants.isDebug) {
            setTitle("Env: 0, isDebug: " + Constants.isDebug);
        }
        Intent intent;

        // May be null when the activity was not opened from a push; handlePushCommand then matches
        // nothing and the pager stays on page 0.
        String cmd = getIntent().getStringExtra("pushcmd");


        mViewPager = findViewById(R.id.id_viewpager);
        // With three pages, a limit of 2 keeps every page alive whichever page is shown, so
        // switching tabs never destroys a fragment's view.
        mViewPager.setOffscreenPageLimit(2); //设置预加载页面数量

        // Creates mAdapter, so it must run before setAdapter; it also builds the indicators that
        // the page listener reads.
        initFragement();
        mViewPager.setAdapter(mAdapter);
        // A swiped page highlights its indicator, as a tapped indicator does.
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                resetOtherTabs();
                changeBG(mTabIndicator.get(position));
            }
        });
        // Returning false leaves the touch unconsumed, so the pager still handles swipes itself.
        mViewPager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });

        intent = new Intent(this, VellaraService.class);
        // The check is strictly greater than O, so on API level 26 itself the plain startService
        // branch is taken.
        if (SystemUtil.getSystemSDKINT() > Build.VERSION_CODES.O) {
            startForegroundService(intent);
        } else {
            startService(intent);
        }

        // Called after the adapter and indicators exist, because setCurrentTab needs both.
        handlePushCommand(cmd);
        // Both callbacks run the same check, so after a failed refresh the dialog decision uses
        // whatever mUserInfo already held.
        UserCenter.getInstance(this).updateUserInfo(new UserCenter.onUpdateUserInfoCallback() {
            @Override
            public void updateSuccess() {
                showAuditMessage();
            }

            @Override
            public void updateFailed() {
                showAuditMessage();
            }
        });

        UserCenter.getInstance(this).uploadPushID();
        new VersionHelper(this).checkVersion(true);

    }

    /**
     * Only AuditStatus 1 and 3 show a dialog; any other status, or null user info, shows nothing.
     * Each dialog cannot be cancelled, so only OK closes it, and OK opens WebActivity with a
     * different url extra per status.
     */
    private void showAuditMessage() {
        if (UserCenter.getInstance(this).mUserInfo != null) {
            switch (UserCenter.getInstance(this).mUserInfo.AuditStatus) {
                case 1:
                    new AlertDialog.Builder(OrderListActivity.this)
                            .setMessage(R.string.audit_tips_1)
                            .setCancelable(false)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, final int id) {
                                    dialog.cancel();

                                    Intent intent = new Intent();
                                    intent.setClass(OrderListActivity.this, WebActivity.class);
                                    intent.putExtra("url", Urls.SPContactWebUrl);
                                    startActivity(intent);
                                }
                            }).create().show();
                    break;
                case 3:
                    new AlertDialog.Builder(OrderListActivity.this)
                            .setMessage(R.string.audit_tips_2)
                            .setCancelable(false)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, final int id) {
                                    dialog.cancel();

                                    Intent intent = new Intent(OrderListActivity.this, WebActivity.class);

                                    intent.putExtra("url", Urls.AuthWebUrl);
                                    startActivity(intent);
                                }
                            }).create().show();
                    break;
            }
        }
    }

    @Override
    protected void onLogoutCall(boolean kickout) {
        DLog.e("OrderListActivity receive logout event");
        if (kickout) {
            kickout();
        } else {
            gotoLogin();
        }
    }

    private void initFragement() {
        NewOrderTabFragment newOrderFragment = new NewOrderTabFragment();
        mTabs.add(newOrderFragment);

        ServicingOrderListFragment servicingOrdereFragment = new ServicingOrderListFragment();
        mTabs.add(servicingOrdereFragment);

        MyFragment myFragment = new MyFragment();
        mTabs.add(myFragment);


        // getItem returns the prebuilt fragment for the position, and getCount follows mTabs, so a
        // page is added by adding to mTabs and to the indicators together.
        mAdapter = new FragmentPagerAdapter(getSupportFragmentManager()) {

            @Override
            public int getCount() {
                return mTabs.size();
            }

            @Override
            public Fragment getItem(int position) {
                return mTabs.get(position);
            }
        };
        initTabIndicator();
    }

    private void initTabIndicator() {
        View one = findViewById(R.id.id_indicator_one);
        View two = findViewById(R.id.id_indicator_two);
        View three = findViewById(R.id.id_indicator_three);

        mTabIndicator.add(one);
        mTabIndicator.add(two);
        mTabIndicator.add(three);


        one.setOnClickListener(this);
        two.setOnClickListener(this);
        three.setOnClickListener(this);

        // Matches the pager's starting page 0, since onPageSelected is not called for the initial
        // page.
        changeBG(mTabIndicator.get(0));
    }

    @Override
    public void onClick(View v) {
        // Maps each indicator id to its page index; the order of the cases does not matter.
        switch (v.getId()) {
            case R.id.id_indicator_one:
                setCurrentTab(0);
                break;
            case R.id.id_indicator_three:
                setCurrentTab(2);
                break;
            case R.id.id_indicator_two:
                setCurrentTab(1);
                break;
        }

    }

    /**
     * Index must be 0 to 2, otherwise mTabIndicator.get throws. Jumping without smooth scroll may
     * also fire onPageSelected, which repeats the same highlight.
     */
    public void setCurrentTab(int index) {
        resetOtherTabs();
        changeBG(mTabIndicator.get(index));
        mViewPager.setCurrentItem(index, false);
    }


    /**
     * Clears all indicators, the current one included; the caller then highlights one with
     * changeBG.
     */
    private void resetOtherTabs() {
        for (int i = 0; i < mTabIndicator.size(); i++) {
            View view = mTabIndicator.get(i);
            ImageView img = (ImageView) view.findViewById(R.id.img_indicator);
            img.setSelected(false);
            TextView txt = (TextView) view.findViewById(R.id.txt_indicator);
            txt.setTextColor(0xFF363636);
        }
    }

    /**
     * Selecting the image lets its drawable switch to the selected state; the text color is the
     * highlight counterpart of the one used in resetOtherTabs.
     */
    private void changeBG(View view) {
        ImageView img = (ImageView) view.findViewById(R.id.img_indicator);
        img.setSelected(true);
        TextView txt = (TextView) view.findViewById(R.id.txt_indicator);
        txt.setTextColor(0xFFD64526);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        DLog.d("orderlist ondestroy called");
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The token is checked on every return to this screen, not only on creation.
        TokenUtils.getInstance(this).checkIfNeedUpdateToken();
    }


    /**
     * A message command opens the message list on top of this screen, bidding or cancel shows the
     * servicing tab (1), and a new-order command shows tab 0; null or unknown commands change
     * nothing.
     */
    protected void handlePushCommand(String cmd) {

        if (PushHelper.COMMAND_MESSAGE.equals(cmd)) {
            Intent intent = new Intent(this, MessageListActivity.class);
            startActivity(intent);
        } else if (PushHelper.COMMAND_BIDDING.equals(cmd) || PushHelper.COMMAND_CANCEL.equals(cmd)) {
            setCurrentTab(1);
        } else if (PushHelper.COMMAND_NEWORDER.equals(cmd)) {
            setCurrentTab(0);
        }
    }
}
