/*
 * Builds the profile tab: name, class, points, avatar and audit status from UserCenter's current
 * user info, plus rows that open the about screen, order history and several web pages.
 * onCreateView finds the views, wires the rows and fills them through showData. It then registers
 * a local receiver so a USERINFOUPDATE_EVENT broadcast refreshes the audit label and profile
 * fields, and onDestroyView unregisters it. The options menu adds a settings entry that opens
 * SettingActivity. Every shown value is read from UserCenter.getInstance(...).mUserInfo at the
 * moment it is needed, not kept here.
 */
package cn.vellara.driverapp.my;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.vellara.driverapp.AboutActivity;
import cn.vellara.driverapp.R;
import cn.vellara.driverapp.WebActivity;
import cn.vellara.driverapp.common.Urls;
import cn.vellara.driverapp.common.UserCenter;
import cn.vellara.driverapp.order.historyorder.HistoryOrderActivity;
import cn.vellara.driverapp.utils.DLog;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

public class MyFragment extends Fragment {

    View layout_audit;
    TextView tvAudit;
    TextView tvName;
    TextView tvClass;
    /**
     * Registered in onCreateView and unregistered in onDestroyView, so it lives only as long as
     * the fragment's view.
     */
    BroadcastReceiver receiver;
    ImageView imgAvatar;
    View layout_about;
    View layout_history_order;
    View layout_userinfo;
    View layout_bid_rights;
    TextView tvPoint;
    View layout_carinfo;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my, container, false);
        // Without this call onCreateOptionsMenu is not invoked for the fragment, and the settings
        // item does not appear.
        setHasOptionsMenu(true);
        tvName = (TextView) view.findViewById(R.id.tv_name);
        tvClass = (TextView) view.findViewById(R.id.tv_class);
        tvPoint = (TextView) view.findViewById(R.id.tv_point);
        imgAvatar = (ImageView) view.findViewById(R.id.img_avatar);
        tvAudit = (TextView) view.findViewById(R.id.tv_audit_status);
        layout_about = view.findViewById(R.id.layout_about);
        layout_history_order = view.findViewById(R.id.layout_history_order);
        layout_userinfo = view.findViewById(R.id.layout_userinfo);
        layout_audit = view.findViewById(R.id.layout_audit);
        layout_bid_rights = view.findViewById(R.id.layout_bid_rights);
        layout_carinfo = view.findViewById(R.id.layout_carinfo);
        // initButton and showData must run after every lookup above, since both use these fields.
        initButton();
        showData();

        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // For DriverType 1 the audit row stays hidden; only its text is refreshed here.
                updateAduitBtnStatus();
                showData();
            }
        };
        // LocalBroadcastManager delivers the event only within this app's process.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(receiver,
                new IntentFilter(UserCenter.USERINFOUPDATE_EVENT));
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.setting, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the settings item is handled here; every other item goes to the default handling.
        if (item.getItemId() == R.id.action_setting) {
            Intent intent = new Intent(getContext(), SettingActivity.class);
            startActivity(intent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void initButton() {
        layout_about.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), AboutActivity.class);
                startActivity(intent);
            }
        });

        layout_history_order.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), HistoryOrderActivity.class);
                startActivity(intent);
            }
        });

        layout_userinfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent userInfoIntent = new Intent(getContext(), WebActivity.class);
                // WebActivity is told which page to load through the "url" extra.
                userInfoIntent.putExtra("url", Urls.UserInfoWebUrl);
                startActivity(userInfoIntent);
            }
        });

        // Drivers of type 1 get no audit row; for any other type the row's text is set from the
        // current audit status.
        if (UserCenter.getInstance(getContext()).mUserInfo.DriverType == 1) {
            layout_audit.setVisibility(View.GONE);
        } else {
            updateAduitBtnStatus();
        }
        layout_audit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent auditIntent = new Intent(getContext(), WebActivity.class);
                auditIntent.putExtra("url", Urls.AuthWebUrl);
                startActivity(auditIntent);
            }
        });
        layout_userinfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent userInfoIntent = new Intent(getContext(), WebActivity.class);
                userInfoIntent.putExtra("url", Urls.UserInfoWebUrl);
                startActivity(userInfoIntent);
            }
        });
        layout_carinfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent userInfoIntent = new Intent(getContext(), WebActivity.class);
                userInfoIntent.putExtra("url", Urls.CarInfoWebUrl);
                startActivity(userInfoIntent);
            }
        });
    }

    /**
     * Maps AuditStatus 0 to 3 onto a label; any other value leaves the text as it was, e.g. the
     * layout's own default.
     */
    private void updateAduitBtnStatus() {

        if (UserCenter.getInstance(getContext()) != null)
            switch (UserCenter.getInstance(getContext()).mUserInfo.AuditStatus) {
                case 0:
                    tvAudit.setText(R.string.unaudit);
                    break;
                case 1:
                    tvAudit.setText(R.string.reviewing);
                    break;
                case 2:
                    tvAudit.setText(R.string.review_done);
                    break;
                case 3:
                    tvAudit.setText(R.string.review_not_pass);
                    break;
            }

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the registration in onCreateView, so each recreated view registers one
        // receiver and removes it again.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(receiver);
    }

    private void showData() {
        UserCenter center = UserCenter.getInstance(getContext());
        tvName.setText(center.mUserInfo.Name);
        tvClass.setText(center.mUserInfo.DriverClass);
        try {
            // Point is followed by the localized "point" suffix, e.g. 120 gives "120" and then
            // that suffix; the catch logs a failure such as getActivity() returning null while
            // detached, instead of crashing.
            tvPoint.setText(center.mUserInfo.Point + getActivity().getString(R.string.point));
        } catch (Exception ex) {
            DLog.e(ex.toString());
        }

        String avatar =UserCenter.getInstance(getContext()).mUserInfo.Avatar;
        // Skips loading when Avatar is null, empty or the literal text "null", so the layout's own
        // image stays.
        if (avatar != null && !avatar.isEmpty() && !"null".equals(avatar)) {
            // Both the placeholder shown while loading and the image shown on failure are the
            // default avatar drawable.
            Glide.with(getContext())
                    .applyDefaultRequestOptions(new RequestOptions()
                            .placeholder(R.drawable.avatar)
                            .error(R.drawable.avatar))
                    .load(UserCenter.getInstance(getContext()).mUserInfo.Avatar)
                    .into(imgAvatar);
        }
    }
}
