/*
 * Hosts two tabs in a ViewPager, the new-order list and the priced-order list. It also adds a
 * message action to the options menu that opens MessageListActivity. initTabIndicator builds the
 * pages each time the view is created and supplies them to the child fragment manager through a
 * FragmentPagerAdapter backed by the fragments list. Tab titles are set only after the TabLayout
 * is linked to the pager.
 */
package cn.vellara.driverapp.order.neworder;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import cn.vellara.driverapp.R;
import cn.vellara.driverapp.message.MessageListActivity;

import java.util.ArrayList;
import java.util.List;

public class NewOrderTabFragment extends Fragment {
	private TabLayout tabLayout;
	private ViewPager viewPager;

	private List<Fragment> fragments = new ArrayList<>();
	private FragmentPagerAdapter mAdapter;

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_new_order_tab, container, false);
		// Without this call the host would not invoke onCreateOptionsMenu for this fragment, and
		// the message action would not appear.
		setHasOptionsMenu(true);
		tabLayout = (TabLayout) view.findViewById(R.id.tablayout);
		viewPager = (ViewPager) view.findViewById(R.id.viewpager);
		initTabIndicator();
		return view;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.message, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_msg:
				startActivity(new Intent(getContext(), MessageListActivity.class));
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void initTabIndicator() {
		NewOrderListFragment newOrderFragment = new NewOrderListFragment();
		PricedOrderListFragment pricedOrderFragment = new PricedOrderListFragment();

		// A recreated view starts the list again, so it keeps two pages.
		fragments.clear();
		fragments.add(newOrderFragment);
		fragments.add(pricedOrderFragment);
		// The child fragment manager nests the pages under this fragment's lifecycle; getItem and
		// getCount read the fragments list, so the pager has exactly the two pages added above.
		mAdapter = new FragmentPagerAdapter(getChildFragmentManager()) {

			@Override
			public Fragment getItem(int position) {
				return fragments.get(position);
			}

			@Override
			public int getCount() {
				return fragments.size();
			}
		};
		viewPager.setAdapter(mAdapter);
		// setupWithViewPager clears the tabs and adds one per adapter page, so getTabAt(0) and
		// getTabAt(1) exist only because two pages were added, and titles set before this call
		// would be lost.
		tabLayout.setupWithViewPager(viewPager);
		tabLayout.getTabAt(0).setText(R.string.new_order);
		tabLayout.getTabAt(1).setText(R.string.priced_order);
	}

}
