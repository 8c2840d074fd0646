/*
 * Pages through the application's selectable case locations, one full-size Button per page. The
 * array and page count are read once in the constructor, so later changes to the application's
 * list are not seen. Tapping a page plays the tab sound, records that page index as the current
 * case location, then asks the owning BrandedPlayActivity to start the case.
 */
package com.calladex.branded;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.viewpager.widget.PagerAdapter;

import com.calladex.core.game.controllers.UISoundController;

public class CaseLocationSelectPagerAdapter extends PagerAdapter {

	/*
	 * context from which to generate views;
	 */
	private BrandedPlayActivity context;
	
	/*
	 * number of pages
	 */
	private int count;
	
	/*
	 * cases array
	 */
	private BrandedApplication.SelectableCaseLocation[] cases;
	
	/*
	 * active sound controller
	 */
	private UISoundController sound;
	
	public CaseLocationSelectPagerAdapter(BrandedPlayActivity context, UISoundController sound) {
		this.context = context;
		this.sound = sound;
		cases = BrandedApplication.getApplication().getSelectableCaseLocations();
		count = cases.length;
	}
	
	@Override
	public int getCount() {
		return count;
	}

	@Override
	public Object instantiateItem(ViewGroup container, final int position) {
		Button button = new Button(context);
		button.setBackgroundResource(cases[position].locationButton);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		button.setLayoutParams(lp);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sound.playOnce(sound.CASEBOOK_TAB);
				// position is final, so the listener keeps the index of the page it was built for;
				// page 2 sets location 2.
				BrandedApplication.getApplication().setCurrentCaseLocation(position);
				context.playCaseFromLocationPager();
			}
		});
		container.addView(button);
		return(button);
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((Button) object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Each page's key object is its Button itself, so an identity comparison is enough.
		return view == object;
	}

}
