/*
 * Fragment that shows one of three states in a single layout: a welcome screen, a three-page
 * onboarding pager, or the home screen whose images and texts are filled from a server reply.
 * SetPage switches between them by toggling view visibility and records the state in PAGE, which
 * onBack and nextBoard read to decide where Back and Next lead. Clicks arrive through onClick from
 * the hosting MainActivity, which also supplies the shared preferences and helper object read in
 * onCreateView. Refresh posts to the home API through async, and asyncResult parses the reply on
 * the UI thread and writes each content item into its view.
 */
package com.lanlelio.tdx;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import support.Actions;
import support.AsyncHttpPost;
import support.IntentAction;
import support.LoadingBars;

/**
 * Must be hosted by MainActivity, since onCreateView and onClick cast getActivity() to it.
 */
public class Home extends Fragment {
    /**
     * Current state: -1 welcome, 0 onboarding, 1 home; it starts at 1 but is overwritten by the
     * first SetPage call in setup.
     */
    int PAGE = 1;
    View rootV;
    Actions act;
    SharedPreferences shPrf;
    ProgressDialog pleaseWait;
    HashMap<String, String> HomeContent = new HashMap<String, String>();
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View viewRoot = inflater.inflate(R.layout.home, container, false);
        // shPrf and act are taken from the activity, so MainActivity must create them before this
        // fragment's view is built.
        shPrf = ((MainActivity) getActivity()).shPrf;
        act = ((MainActivity) getActivity()).act;
        pleaseWait = LoadingBars.show(getActivity());

        // rootV must be set before setup runs, because SetPage looks up every view through it.
        rootV = viewRoot;
        setup();
        return viewRoot; }
    void setup(){
        // The isLoggedIn argument, set by MainActivity before the fragment is shown, picks the
        // home screen; when it is false or absent the welcome screen is shown.
        if (getArguments().getBoolean("isLoggedIn", false)) { SetPage(1);
        } else { SetPage(-1); } }
    @Override public void onResume() {
        super.onResume();
        act.CloseKeyboard(getActivity());
    }

    /**
     * Any negative page shows the welcome screen, 0 builds the onboarding pager, and any positive
     * page shows the home screen and starts a content load; PAGE is updated last, after the views
     * are switched.
     */
    void SetPage(int page){
        if (page < 0) { //for not logged in and logged out system
            rootV.findViewById(R.id.welcomeScreen).setVisibility(View.VISIBLE);
            rootV.findViewById(R.id.onboardScreen).setVisibility(View.GONE); }
        else if (page == 0) {
            rootV.findViewById(R.id.welcomeScreen).setVisibility(View.GONE);
            rootV.findViewById(R.id.onboardScreen).setVisibility(View.VISIBLE);
             final ViewPager pager = (ViewPager) rootV.findViewById(R.id.pager);
             final TabLayout tabLayout = (TabLayout) rootV.findViewById(R.id.tabDots);
             tabLayout.setupWithViewPager(pager);
             // A fresh adapter is made each time the onboarding state is entered.
             OnboardPager adapter = new OnboardPager();
             pager.setAdapter(adapter);
            final TextView nextBtn = (TextView) rootV.findViewById(R.id.nextBtn);
            pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                 @Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }
                 // Only the last of the three pages (position 2) labels the button with the start
                 // text, matching nextBoard, which leaves onboarding from position 2.
                 @Override public void onPageSelected(int position) {
                     switch (position) {
                         case 0:
                             nextBtn.setText(getString(R.string.next));
                             break;
                         case 1:
                             nextBtn.setText(getString(R.string.next));
                             break;
                         case 2: //last onboard page
                             nextBtn.setText(getString(R.string.start));
                             break;
                     }
                 }
                 @Override public void onPageScrollStateChanged(int state) { }
             }); }
        else { //for logged in screen
            rootV.findViewById(R.id.welcomeScreen).setVisibility(View.GONE);
            rootV.findViewById(R.id.onboardScreen).setVisibility(View.GONE);
            rootV.findViewById(R.id.homeScreen).setVisibility(View.VISIBLE);
            // The greeting and the notification and profile buttons appear only when both a user
            // id and a token are stored; otherwise the home screen shows without them.
            if (shPrf.contains("user_id") && shPrf.contains("token")) {
                rootV.findViewById(R.id.notifBtn).setVisibility(View.VISIBLE);
                rootV.findViewById(R.id.profileBtn).setVisibility(View.VISIBLE);
                TextView welcomeTxt = (TextView) rootV.findViewById(R.id.welcomeTxt);
                welcomeTxt.setVisibility(View.VISIBLE);
                // For a stored name of two space-separated words only the first follows the
                // greeting; a missing name yields an empty word, since splitting an empty string
                // gives one empty element.
                welcomeTxt.setText(getString(R.string.hi) + ", " + shPrf.getString("name", "").split(" ")[0]); }
            final SwipeRefreshLayout pullToRefresh = (SwipeRefreshLayout) rootV.findViewById(R.id.swiperefresh);
            pullToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() { Refresh();pullToRefresh.setRefreshing(false); } });
            // Each entry into the home state loads content once, without the please-wait dialog.
            Refresh();  }
        PAGE = page; }
    /**
     * At the last page (index 2) Next leaves onboarding for the home screen; on pages 0 and 1 it
     * scrolls forward one page with animation.
     */
    void nextBoard() {
        ViewPager pager = (ViewPager) rootV.findViewById(R.id.pager);
        if (pager.getCurrentItem() == 2) {
            SetPage(1);
        } else {
            pager.setCurrentItem(pager.getCurrentItem() + 1, true);
        }
    }

    /**
     * Receives clicks forwarded by MainActivity.mainClick; state switches stay inside this
     * fragment, while notification and profile go through the activity's own SetPage with its page
     * numbers 2 and 3.
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.whatBtn: SetPage(0); break;
            case R.id.nextBtn: nextBoard(); break;
            case R.id.skipBtn: SetPage(1); break;
            case R.id.notifBtn: ((MainActivity) getActivity()).SetPage(2); break;
            case R.id.profileBtn: ((MainActivity) getActivity()).SetPage(3); break;
            case R.id.tcashBtn: LaunchTcash(); break;
            case R.id.registeredBtn: ((MainActivity) getActivity()).LoginOnly();  break;
            case R.id.bookingBtn: ((MainActivity) getActivity()).Booking(); break;
            case R.id.bookBtn: ((MainActivity) getActivity()).Booking(); break;
            case R.id.merchandiseBtn: ((MainActivity) getActivity()).MerchandiseArea(); break;
            case R.id.cinemaBtn: ((MainActivity) getActivity()).CinemaArea(); break;
            case R.id.hallwayBtn: ((MainActivity) getActivity()).HallwayArea(); break;
            case R.id.homeExpBtn:((MainActivity) getActivity()).HomeExperience(); break;
            case R.id.mobilityExpBtn:((MainActivity) getActivity()).MobilityExperience(); break;
            case R.id.enterpriseExpBtn:((MainActivity) getActivity()).EnterpriseExperience(); break;
        }
    }
    /**
     * Opens the wallet app when its package is installed, otherwise opens its store listing
     * through IntentAction.
     */
    void LaunchTcash(){
        if (act.isPackageInstalled("com.telkom.mwallet")) {
            act.OpenPackage("com.telkom.mwallet");
        }
        else { new support.IntentAction(this.getActivity()).openPlayStore("com.telkom.mwallet"); } }
    /**
     * Back from the home state or the welcome state closes the activity; during onboarding it
     * steps one page back, and from the first page it returns to the welcome screen.
     */
    void onBack() {
        if (PAGE == 1) {
            getActivity().finish();
        } else if (PAGE == 0) {
            ViewPager pager = (ViewPager) rootV.findViewById(R.id.pager);
            if (pager.getCurrentItem() == 0) {
                SetPage(-1);
            } else {
                pager.setCurrentItem(pager.getCurrentItem() - 1, true);
            }
        } else {
            getActivity().finish();
        }
    }
    /**
     * Adapter with exactly three pages, each inflated from the same layout and filled with the
     * image, title and info text for its position.
     */
    class OnboardPager extends PagerAdapter {
        LayoutInflater inflater;
        public OnboardPager(){ inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE); }
        @Override public int getCount() { return 3; }
        /**
         * instantiateItem returns the page view itself as the key object, so an identity check is
         * enough.
         */
        @Override public boolean isViewFromObject(View view, Object object) { return view == ((View) object); }
        @Override public Object instantiateItem(ViewGroup container, int position) {
            View view = inflater.inflate(R.layout.pager_onboard, null);
            ImageView imgV = (ImageView) view.findViewById(R.id.pager_imageView);
            TextView pager_titleTxt = (TextView) view.findViewById(R.id.pager_titleTxt);
            TextView pager_infoTxt = (TextView) view.findViewById(R.id.pager_infoTxt);
            if (position == 0) {
                imgV.setImageDrawable(Actions.GetDrawable(R.drawable.onboard_1));
                pager_titleTxt.setText(getString(R.string.onboard_1));
                pager_infoTxt.setText(getString(R.string.onboard_1_info));
            } else if (position == 1) {
                imgV.setImageDrawable(Actions.GetDrawable(R.drawable.onboard_2));
                pager_titleTxt.setText(getString(R.string.onboard_2));
                pager_infoTxt.setText(getString(R.string.onboard_2_info));
            } else if (position == 2) {
                imgV.setImageDrawable(Actions.GetDrawable(R.drawable.onboard_3));
                pager_titleTxt.setText(getString(R.string.onboard_3));
                pager_infoTxt.setText(getString(R.string.onboard_3_info));
            }
            // instantiateItem must add the page to the container itself; destroyItem removes the
            // same view.
            container.addView(view, 0);
            return view;
        }
        @Override public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

    }
    /**
     * Sends an empty parameter map; async adds the token and language before posting.
     */
    void Refresh(){
        async(R.string.api_home, new HashMap<String, String>(), false);
    }
    /**
     * Shared callback for every request sent through async; it hands work to runOnUiThread before
     * touching views or dialogs.
     */
    AsyncHttpPost.OnAsyncResult asyncResult = new AsyncHttpPost.OnAsyncResult()
    {
        @Override public void onResultSuccess(final int resultCode, final String result) {
            if (getActivity() == null) { return; } // the screen was left before the reply came
            getActivity().runOnUiThread(new Runnable(){
                @Override public void run()
                {
                    // The dialog is dismissed for every reply, whether or not this request showed
                    // it.
                    pleaseWait.dismiss();
                    try {
                        // The keyboard is closed for any result code other than -2.
                        if (resultCode != -2) { act.CloseKeyboard(getActivity()); }
                        // Wrapping the reply in brackets lets a single JSON object parse as a
                        // one-element array; an empty reply becomes "[]", has length 0, and is
                        // ignored.
                        JSONArray jsonArr = new JSONArray("[" + result + "]");
                        if (jsonArr.length() > 0) {
                            JSONObject jsonObj = jsonArr.getJSONObject(0);
                            String status = jsonObj.getString("status");
                            String msg = jsonObj.getString("message");
                            // Status "1" is success: a non-empty message is toasted and the data
                            // object is read; "-1" logs the user out through act; any other status
                            // only toasts its message.
                            if (status.equals("1")) {
                                if (!msg.equals("")) { act.ShowToast(msg); }
                                JSONObject data = jsonObj.getJSONObject("data");
                                // Only result code 0 is treated as the home content reply; other
                                // codes on success do nothing more here.
                                if (resultCode == 0) {
                                    JSONArray contents = data.getJSONArray("contents");
                                    // Each item is routed by its content_type code to a fixed
                                    // image view, and the last three codes also set a title and a
                                    // body text; unknown codes are skipped, and a later item with
                                    // the same code overwrites an earlier one.
                                    for (int i=0; i < contents.length(); i++){
                                        JSONObject content = contents.getJSONObject(i);
                                        JSONObject assets;
                                        if ((content.getString("content_type").equals("BK")))
                                        {   assets = content.getJSONObject("assets");
                                            act.LoadImage(assets.getString("asset_url"), (ImageView)rootV.findViewById(R.id.bookingBtn)); }
                                        else if ((content.getString("content_type").equals("MS")))
                                        {   assets = content.getJSONObject("assets");
                                            act.LoadImage(assets.getString("asset_url"), (ImageView)rootV.findViewById(R.id.merchandiseImg));  }
                                        else if ((content.getString("content_type").equals("CA")))
                                        {   assets = content.getJSONObject("assets");
                                            act.LoadImage(assets.getString("asset_url"), (ImageView)rootV.findViewById(R.id.cinemaImg));  }
                                        else if ((content.getString("content_type").equals("HA")))
                                        {   assets = content.getJSONObject("assets");
                                            act.LoadImage(assets.getString("asset_url"), (ImageView)rootV.findViewById(R.id.hallwayImg));  }
                                        else if ((content.getString("content_type").equals("HE")))
                                        {   assets = content.getJSONObject("assets");
                                            act.LoadImage(assets.getString("asset_url"), (ImageView)rootV.findViewById(R.id.homeEimg));
                                            TextView tv = (TextView) rootV.findViewById(R.id.homeTtxt); tv.setText(content.getString("title"));
                                             tv = (TextView) rootV.findViewById(R.id.homeDtxt); tv.setText(content.getString("content"));  }
                                        else if ((content.getString("content_type").equals("ME")))
                                        {   assets = content.getJSONObject("assets");
                                            act.LoadImage(assets.getString("asset_url"), (ImageView)rootV.findViewById(R.id.mobilityEimg));
                                             TextView tv = (TextView) rootV.findViewById(R.id.mobilityTtxt); tv.setText(content.getString("title"));
                                             tv = (TextView) rootV.findViewById(R.id.mobilityDtxt); tv.setText(content.getString("content")); }
                                        else if ((content.getString("content_type").equals("EGE"))) {
                                            assets = content.getJSONObject("assets");
                                            act.LoadImage(assets.getString("asset_url"), (ImageView)rootV.findViewById(R.id.enterpriseEimg));
                                            TextView tv = (TextView) rootV.findViewById(R.id.enterpriseTtxt); tv.setText(content.getString("title"));
                                             tv = (TextView) rootV.findViewById(R.id.enterpriseDtxt); tv.setText(content.getString("content")); }
                                    }
                                }

                            } else if (status.equals("-1")) {
                                act.Logout(); }
                            else { if (!msg.equals("")) { act.ShowToast(msg); } }
                        } } catch (Exception e) { act.ShowAlert(e.toString()); } } });
        }
        // On failure only a generic connection toast is shown; the detailed error goes to the log.
        @Override public void onResultFail(int resultCode, final String error) {
            if (getActivity() == null) { return; }
            getActivity().runOnUiThread(new Runnable(){ @Override public void run() { pleaseWait.dismiss();
                    act.ShowToast(getString(R.string.connection_problem)); Log.e("error", error); } });
        }      };
    /**
     * Adds to the given map the stored token as apikey (empty when absent) and the stored
     * language, falling back to the app's LANG string; the endpoint URL is the string resource
     * apiId, and every reply goes to asyncResult.
     */
    public void async(int apiId, HashMap<String, String> extras, boolean showPleaseWait) {
        // The dialog is shown only on request; Refresh passes false.
        if (showPleaseWait) { pleaseWait.show(); }
        extras.put("apikey", shPrf.getString("token",""));
        extras.put("lang", shPrf.getString("lang", getString(R.string.LANG)));
        AsyncHttpPost asyncHttpPost = new AsyncHttpPost(extras);
        asyncHttpPost.setOnResultListener(asyncResult);
        asyncHttpPost.execute(getString(apiId)); }
}
