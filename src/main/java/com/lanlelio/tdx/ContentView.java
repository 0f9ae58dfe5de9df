/*
 * Shows a content section of a given type on two pages: a YouTube player above a list of child
 * items, and a detail page with one item's image and text. setup reads the "type" extra, and when
 * it is present Refresh posts a request through async and pull-to-refresh is enabled. The response
 * listener parses the JSON on the UI thread. It fills the shared ContentArray, sets VIDEO_ID and
 * calls Reload, which re-initializes the player and attaches a new ContentAdapter. Tapping a card
 * opens page 2 through SetPage, and back steps out of fullscreen video, then out of page 2, then
 * out of the activity.
 */
package com.lanlelio.tdx;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.youtube.player.YouTubeBaseActivity;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;

import java.util.ArrayList;
import java.util.HashMap;

import oop.Content;

import org.json.JSONArray;
import org.json.JSONObject;

import support.Actions;
import support.AsyncHttpPost;
import support.LoadingBars;

public class ContentView extends YouTubeBaseActivity implements
        YouTubePlayer.OnInitializedListener {

    Actions act;
    SharedPreferences shPrf;
    /**
     * Filled from the KEY_youtube resource in setup, before any player is initialized with it.
     */
    public    String API_KEY = "";
    public    String TYPE = "";
    public    String VIDEO_ID = "";
    YouTubePlayerView youTubePlayerView;
    YouTubePlayer videoPlayer;
    /**
     * Kept current by the fullscreen listener, so that onBack can leave fullscreen before changing
     * pages.
     */
    boolean YoutubeFullScreen = false;
    /**
     * Stays 0 until the first SetPage call, then holds 1 for the list page and 2 for the detail
     * page.
     */
    int PAGE = 0;
    ProgressDialog pleaseWait;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        shPrf = getBaseContext().getSharedPreferences("general",Context.MODE_PRIVATE);
        act = new Actions(this);
        pleaseWait = LoadingBars.show(this);
        super.onCreate(savedInstanceState);

        Window w = getWindow();
        w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.content_view);
        setup();
    }

    void setup(){
        API_KEY = getString(R.string.KEY_youtube);
        // recyclerView is assigned here because SetPage(null) at the end of setup runs Reload,
        // which uses it.
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            TYPE = extras.getString("type","");
        }
        // With no type extra, no request is sent and no refresh listener is set, and the list
        // shows ContentArray, which starts empty.
        if (!TYPE.equals("")) {
            final SwipeRefreshLayout pullToRefresh = (SwipeRefreshLayout)findViewById(R.id.swiperefresh);
            pullToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    Refresh();
                    // The pull spinner is cleared at once; progress for the request is shown by
                    // the pleaseWait dialog that async opens.
                    pullToRefresh.setRefreshing(false);
                }
            });
            Refresh();
        }
        // Refresh returns before its response arrives, so this first shows page 1 with an empty
        // list. The response later calls Reload again with the data.
        SetPage(null);
    }

    void Refresh(){
        HashMap<String, String> values = new HashMap<>();
        // The three form values are posted as given, and async adds apikey and lang before
        // sending.
        values.put("codez", "2");
        values.put("content_type", TYPE);
        values.put("content_level", "2");
        async(R.string.api_content, values, true);
    }

    void Reload(){
        youTubePlayerView = (YouTubePlayerView) findViewById(R.id.youtubeView);
        // initialize runs on every Reload. Each successful non-restored init replaces videoPlayer
        // and cues whatever VIDEO_ID holds at that moment.
        youTubePlayerView.initialize(API_KEY, this);

        // A new adapter over the same ContentArray list is attached each time, rather than
        // notifying the old one.
        recyclerView.removeAllViews();
        ContentAdapter adapter = new ContentAdapter(ContentArray);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
    }


    /********************************** BACK BTN **************************************/
    void onBack(){
        // Back works in steps: fullscreen video is left first, then page 2 returns to the list,
        // and only from the list does the activity close.
        if (YoutubeFullScreen && videoPlayer != null){
            videoPlayer.setFullscreen(false);
        } else {
            if ( PAGE == 2){
                SetPage(null);
            } else {
                finish();
            }
        }
    }
    public void onClick(View v){
        int id = v.getId();
        switch(id){
            case R.id.backBtn :  onBack();  break;
        }
    }
    @Override
    public void onBackPressed(){ onBack(); }

    @Override
    public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored) {
        if (player == null) return;
        // A restored player is left as it is. A fresh one is stored, wired to track fullscreen,
        // and cued with VIDEO_ID, which loads the video without starting playback.
        if (!wasRestored) {
            videoPlayer = player;
            videoPlayer.setOnFullscreenListener(new YouTubePlayer.OnFullscreenListener() {
                @Override
                public void onFullscreen(boolean b) {
                    YoutubeFullScreen = b;
                }
            });
            videoPlayer.cueVideo(VIDEO_ID);
        }
    }
    @Override
    public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult result) { }

    void SetPage(Content content){
        // null selects the list page, which Reload rebuilds with player and list. A Content
        // selects page 2, filled with that item's image and text, and leaves the list and player
        // untouched.
        if (content == null){
            findViewById(R.id.page1).setVisibility(View.VISIBLE);
            findViewById(R.id.page2).setVisibility(View.GONE);
            Reload();
            PAGE = 1;
        } else {
            act.LoadImage(content.getImage(), (ImageView)findViewById(R.id.page2Img));
            ((TextView)findViewById(R.id.page2Txt)).setText(content.getContent());
            findViewById(R.id.page1).setVisibility(View.GONE);
            findViewById(R.id.page2).setVisibility(View.VISIBLE);

            PAGE = 2;
        }
    }






    /*********************************************************** RECYCLER VIEW ******************************************************************/
    RecyclerView recyclerView;
    public class ContentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements YouTubePlayer.OnInitializedListener {

        private ArrayList<Content> dataList;

        public ContentAdapter(ArrayList<Content> myDataList) {
            dataList = myDataList;
            Log.e("dataList",dataList.toString());
        }

        @Override
        public int getItemCount() { return dataList.size(); }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder viewholder = null;
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());

            switch (viewType) {
                case 1:
                    View v1 = inflater.inflate(R.layout.card_header, parent, false);
                    viewholder = new HeaderViewHolder(v1);
                    break;
                case 2:
                    View v2 = inflater.inflate(R.layout.card_content, parent, false);
                    viewholder = new ContentViewHolder(v2);
                    break;
            }

            return viewholder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            switch (holder.getItemViewType()) {
                case 1:
                    HeaderViewHolder headerHolder = (HeaderViewHolder) holder;
                    headerHolder.textView.setText("ini header");
                    break;
                case 2:
                    final ContentViewHolder contentHolder = (ContentViewHolder) holder;
                    Content item = dataList.get(position);

                    contentHolder.titleTxt.setText(item.getTitle());
                    contentHolder.infoTxt.setText(item.getContent());
                    act.LoadImage(item.getImage(), contentHolder.imageView );
                    contentHolder.subContentTxt.setText(item.getSubContent());
                    contentHolder.lineView.setVisibility(View.VISIBLE);
                    // Show the sub-content heading only where it changes from the previous item
                    if (position == 0 && !item.getSubContent().equals("")) {
                        contentHolder.subContentTxt.setVisibility(View.VISIBLE);
                    } else if (position == 0) {
                        contentHolder.subContentTxt.setVisibility(View.GONE);
                    } else if (position > 0){
                        // For sub-contents "A", "A", "B", the heading shows at rows 0 and 2 and is
                        // hidden at row 1. At row 0 it shows only when the value is non-empty.
                        Content itemBefore = dataList.get( (position-1) );
                        if (item.getSubContent().equals( itemBefore.getSubContent() )) {
                            contentHolder.subContentTxt.setVisibility(View.GONE);
                        } else {
                            contentHolder.subContentTxt.setVisibility(View.VISIBLE);
                        }
                        // The divider line is hidden only on the last row, and only when that row
                        // is past row 0.
                        if (position == (dataList.size()-1)) {
                            contentHolder.lineView.setVisibility(View.GONE);
                        }
                    }

                    contentHolder.cardView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The item is looked up by the bound position when the card is tapped,
                            // and that item opens on page 2.
                            SetPage(dataList.get(position));
                        }
                    });
                    break;
            }
        }

        @Override
        public int getItemViewType(int position) {
            // Every row reports type 2, so onCreateViewHolder inflates card_content for all rows.
            return 2;
        }

        @Override
        public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored) {
            if (player == null) return;
            if (!wasRestored) {
                player.cueVideo(VIDEO_ID);
            }
        }

        @Override
        public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult result) { }

        class ContentViewHolder extends RecyclerView.ViewHolder {
            private ImageView imageView;
            private TextView titleTxt;
            private TextView infoTxt;
            private TextView subContentTxt;
            private CardView cardView;
            private View lineView;

            public ContentViewHolder(View itemView) {
                super(itemView);
                cardView = (CardView)itemView.findViewById(R.id.cardView);
                imageView = (ImageView)itemView.findViewById(R.id.imageView);
                titleTxt = (TextView)itemView.findViewById(R.id.titleTxt);
                infoTxt = (TextView)itemView.findViewById(R.id.infoTxt);
                subContentTxt = (TextView) itemView.findViewById(R.id.subContentTxt);
                lineView = itemView.findViewById(R.id.lineView);
            }
        }

        public class HeaderViewHolder extends RecyclerView.ViewHolder {
            private TextView textView;
            public HeaderViewHolder(View itemView) {
                super(itemView);
                textView = (TextView)itemView.findViewById(R.id.textView);
            }
        }
    }

    /****************************************** API *******************************************************/
    public void async(int address, HashMap<String, String> values, boolean show){
        // Either result callback dismisses this dialog.
        if (show){ pleaseWait.show(); }
        String token = shPrf.getString("token","");
        String lang = shPrf.getString("lang", getString(R.string.LANG));
        // The saved token is sent as apikey, and the saved language, or the LANG resource default,
        // as lang. Both overwrite any same-named keys the caller put in values.
        values.put("apikey", token);
        values.put("lang", lang);
        AsyncHttpPost post = new AsyncHttpPost(values);
        post.setOnResultListener(asyncResult);
        // address is a string resource id, and its text is the URL handed to execute.
        post.execute( getString(address) );
    }
    AsyncHttpPost.OnAsyncResult asyncResult = new AsyncHttpPost.OnAsyncResult()  {
        @Override
        public void onResultSuccess(final int RequestCode, final String response) {
            // Results are moved to the UI thread because they touch views, toasts and the dialog.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    pleaseWait.dismiss();
                    try {
                        if (RequestCode != -2){
                            act.CloseKeyboard(ContentView.this);
                        }

                        // Wrapping the body in brackets lets a single JSON object parse as a
                        // one-element array. A body that is not valid JSON throws and ends in the
                        // alert below.
                        JSONArray jsonarray = new JSONArray( "[" + response + "]" );
                        if ( jsonarray.length() > 0 ){

                            JSONObject json = jsonarray.getJSONObject(0);
                            String status = json.getString("status");
                            String message = json.getString("message");

                            // Status "1" shows any message and handles the data, "-1" is ignored
                            // silently, and any other status shows only its message.
                            if (status.equals("1")){
                                if (!message.equals("")){ act.ShowToast(message); }
                                JSONObject data = json.getJSONObject("data");
                                // Request code 2 carries the section: its title and text fill the
                                // page 1 headers, and child_content replaces the list contents.
                                if (RequestCode == 2){
                                    ContentArray.clear();
                                    JSONArray content = data.getJSONArray("child_content");
                                    ((TextView)findViewById(R.id.titleTxt)).setText(data.getString("title"));
                                    ((TextView)findViewById(R.id.detailTxt)).setText(data.getString("content"));

                                    String youtube = data.getJSONArray("assets").getJSONObject(0).getString("asset_url");
                                    // The video id is the text after the last "//" in the first
                                    // asset's URL, so "a//b//c" gives "c", and a URL without "//"
                                    // is used whole. A missing or empty assets array throws and is
                                    // caught below.
                                    VIDEO_ID = youtube.split("//")[youtube.split("//").length-1];

                                    for (int i=0;i<content.length();i++) {
                                        ContentArray.add(new Content(content.getJSONObject(i)));
                                    }

                                    // Reload runs after VIDEO_ID is set, so the new player cues
                                    // this section's video.
                                    Reload();

                                }

                            } else if (!status.equals("-1")) {
                                if (!message.equals("")){ act.ShowToast(message); }
                            }
                        }
                    } catch (Exception e) {
                        // Any parse failure or missing key is shown as an alert with the exception
                        // text.
                        act.ShowAlert(e.toString());
                    }
                }
            });
        }
        @Override
        public void onResultFail(final int RequestCode, final String response) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    pleaseWait.dismiss();
                    act.ShowToast(getString(R.string.connection_problem));
                    // Failures show a generic connection toast, and the response text only goes to
                    // the log.
                    Log.e("error",response);
                }
            });
        }
    };

    /*********************************************************** Content OBJECT *****************************************************************/
    ArrayList<Content> ContentArray = new ArrayList<Content>();

    /******************************** ALL CLICK ***************************************/
    public void contentClick(View v){
        int id = v.getId();
        switch(id){
            case R.id.backBtn : onBack(); break;
            // shareBtn shares fixed resource texts, not the section or item on screen.
            case R.id.shareBtn : Share(); break;
        }
    }

    void Share(){
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_title)); // menambahkan teks subjek
        sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_body));  // menambahkan teks yang akan dibagikan
        // The chooser lets the user pick the target app on each share and is titled with the
        // share_love string.
        startActivity(  Intent.createChooser(sendIntent, getString(R.string.share_love)));
    }
}
