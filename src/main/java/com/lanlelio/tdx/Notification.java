/*
 * Shows the user's bookings as a list of cards, loading them from the server when the screen opens
 * and on pull-to-refresh. Refresh posts to the booking-list endpoint through async, which adds the
 * stored token and language. The asyncResult listener parses the reply on the UI thread and, on
 * success, refills notifArray and hands it to a fresh NotifAdapter. Each card takes its colour and
 * title from the booking's status code, and tapping it opens BookDetail with that booking.
 * Preferences and the Actions helper come from MainActivity, so the fragment must be hosted there.
 */
package com.lanlelio.tdx;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import oop.Notif;

import org.json.JSONArray;
import org.json.JSONObject;

import support.Actions;
import support.AsyncHttpPost;
import support.LoadingBars;

public class Notification extends Fragment {
    RecyclerView recyclerView;
    View rootV;
    SharedPreferences shPrf;
    Actions act;
    ProgressDialog pleaseWait;

    /**
     * Backing list for the adapter. ReloadAdapter passes this same list, so each successful load
     * clears and refills it in place rather than replacing it.
     */
    ArrayList<Notif> notifArray = new ArrayList<Notif>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.notification, container, false);

        // The cast throws ClassCastException under any other activity. shPrf must be set before
        // setup(), because the request that Refresh starts reads the token from it.
        shPrf = ((MainActivity)getActivity()).shPrf;
        act = ((MainActivity)getActivity()).act;
        // The dialog is obtained once and reused: async calls show() on it for each request that
        // asks for a dialog, and both result callbacks dismiss it.
        pleaseWait = LoadingBars.show(getActivity());
        rootV = v;
        setup();

        return v;
    }

    void setup()
    {
        recyclerView = (RecyclerView)rootV.findViewById(R.id.notifList);
        final SwipeRefreshLayout pullToRefresh = (SwipeRefreshLayout) rootV.findViewById(R.id.swiperefresh);
        pullToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                Refresh();
                // The swipe spinner stops as soon as the request starts, so the pleaseWait dialog
                // that Refresh asks for is the only sign of the reload.
                pullToRefresh.setRefreshing(false);
            }
        });
        Refresh();
    }

    void Refresh()
    {
        HashMap<String, String> params = new HashMap<>();
        // No endpoint-specific parameters are needed. async adds apikey and lang to this map, and
        // the true flag shows the loading dialog.
        async(R.string.api_booking_list, params, true);
    }

    void ReloadAdapter()
    {
        // A new adapter and layout manager are installed on every reload, so every card is bound
        // again from the current notifArray.
        recyclerView.removeAllViews();
        NotifAdapter adapter = new NotifAdapter(notifArray);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
    }

    void onBack()
    {
        ((MainActivity)getActivity()).SetPage(1);
    }

    /**
     * Dispatches clicks by view id. Only the back button is handled, and it returns MainActivity
     * to page 1.
     */
    public void onClick(View v) {
        switch(v.getId())
        {
            case R.id.backBtn:
                onBack();
                break;
        }
    }

    public void async(int resUrl, HashMap<String, String> dataPost, boolean dialog)
    {
        if(dialog)
            pleaseWait.show();

        // Credentials are written into the caller's map, so the map passed in is changed. A
        // missing token is sent as an empty string, and a missing language falls back to the app's
        // LANG string.
        dataPost.put("apikey", shPrf.getString("token", ""));
        dataPost.put("lang", shPrf.getString("lang", getString(R.string.LANG)));
        AsyncHttpPost asyncHttpPost = new AsyncHttpPost(dataPost);
        asyncHttpPost.setOnResultListener(asyncResult);
        asyncHttpPost.execute(getString(resUrl)); // execute async, get response
    }

    AsyncHttpPost.OnAsyncResult asyncResult = new AsyncHttpPost.OnAsyncResult()
    {
        @Override
        public void onResultSuccess(final int resultCode, final String result)
        {
            if (getActivity() == null)
                return; // the screen was left before the reply came
            // The reply is handled inside runOnUiThread because it dismisses a dialog, shows
            // toasts and rebuilds the RecyclerView, all of which must happen on the UI thread.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    pleaseWait.dismiss();
                    try
                    {
                        // The keyboard is closed for every request code except -2.
                        if(resultCode != -2)
                            act.CloseKeyboard(getActivity());

                        // Wrapping the body in brackets parses a single JSON object as a
                        // one-element array. A reply of
                        // {"status":"1","message":"","data":{"books":[]}} gives length 1, while an
                        // empty body gives "[]" with length 0 and nothing further happens. A body
                        // that is not valid JSON throws and lands in the catch.
                        JSONArray jsonArr = new JSONArray("[" + result + "]");
                        if(jsonArr.length() > 0)
                        {
                            JSONObject resultObj = jsonArr.getJSONObject(0);
                            // status and message must both be present, or getString throws and the
                            // catch shows an alert. org.json's getString also turns a numeric
                            // status of 1 into the text "1".
                            String status = resultObj.getString("status");
                            String message = resultObj.getString("message");
                            if(status.equals("1")) {
                                if(!message.equals(""))
                                    act.ShowToast(message);

                                JSONObject data = resultObj.getJSONObject("data");

                                // Only request code 0 rebuilds the list. Other codes
                                // still show the server message but leave notifArray as it was.
                                if(resultCode == 0)
                                {
                                    // Clearing first means a reply with an empty books array
                                    // leaves an empty list. If building a later entry throws, the
                                    // list keeps only the entries added before it and
                                    // ReloadAdapter is not reached.
                                    notifArray.clear();
                                    JSONArray books = data.getJSONArray("books");
                                    for(int x=0;x<books.length();x++)
                                    {
                                        JSONObject b = books.getJSONObject(x);
                                        Notif book = new Notif(b);
                                        notifArray.add(book);
                                    }
                                    ReloadAdapter();
                                }

                            }
                            else if(status.equals("-1")) {
                                // A server status of "-1" ends the session through Actions.Logout
                                // instead of showing the message.
                                act.Logout();
                            }
                            else {
                                if(!message.equals(""))
                                    act.ShowToast(message);
                            }
                        }
                    }
                    catch(Exception ex)
                    {
                        // Any parse or lookup failure is reported as an alert with the exception
                        // text rather than rethrown.
                        act.ShowAlert(ex.toString());
                    }
                }
            });
        }

        @Override
        public void onResultFail(int resultCode, final String error)
        {
            if (getActivity() == null)
                return;
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    pleaseWait.dismiss();
                    // On a transport failure the user sees a generic connection message, and the
                    // raw error text goes only to the log.
                    act.ShowToast(getString(R.string.connection_problem));
                    Log.e("error", error);
                }
            });
        }
    };

    /**
     * Binds each Notif to a card_notif card. It uses the fragment's act and getString, so it has
     * to stay an inner class of this fragment.
     */
    public class NotifAdapter extends RecyclerView.Adapter<NotifAdapter.NotifHolder> {
        private ArrayList<Notif> dataList;

        //-- ViewHolder
        public class NotifHolder extends RecyclerView.ViewHolder {
            private TextView txtTitle, txtDate, txtStatus, txtCode, txtVisit, txtVisitor;
            private RelativeLayout headerView;
            private CardView cardView;

            public NotifHolder(View v) {
                super(v);
                cardView = (CardView) v.findViewById(R.id.cardView);
                headerView = (RelativeLayout)v.findViewById(R.id.headerView);

                txtStatus = (TextView) v.findViewById(R.id.statusTxt);
                txtDate = (TextView) v.findViewById(R.id.dateTxt);
                txtTitle = (TextView) v.findViewById(R.id.titleTxt);
                txtCode = (TextView) v.findViewById(R.id.codeTxt);
                txtVisit = (TextView) v.findViewById(R.id.visitTxt);
                txtVisitor = (TextView) v.findViewById(R.id.visitorTxt);
            }

        }

        public NotifAdapter(ArrayList<Notif> dataList) {
            this.dataList = dataList;
        }

        @Override
        public NotifHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_notif, parent, false);
            return new NotifHolder(view);
        }

        @Override
        public void onBindViewHolder(final NotifHolder holder, final int position) {
            String status = dataList.get(position).getStatus();

            // Status codes map to header colours: -2 red, -1 gray, 0 green, 1 black. Any other
            // value sets no colour.
            if(status.equals("-2"))
                holder.headerView.setBackgroundColor(act.GetColor(R.color.red));
            else if(status.equals("-1"))
                holder.headerView.setBackgroundColor(act.GetColor(R.color.gray));
            else if(status.equals("0"))
                holder.headerView.setBackgroundColor(act.GetColor(R.color.green));
            else if(status.equals("1"))
                holder.headerView.setBackgroundColor(act.GetColor(R.color.black));

            holder.txtDate.setText(getString(R.string.book_time) + " : " + dataList.get(position).getDate());
            holder.txtTitle.setText(setTitle(status));

            holder.txtCode.setText(": " + dataList.get(position).getCode());
            holder.txtVisit.setText(": " + dataList.get(position).getVisitTime());
            holder.txtVisitor.setText(": " + Integer.toString(dataList.get(position).getNumberVisitor()));

            holder.cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The listener keeps the position it was bound with and opens BookDetail with
                    // that booking under the notifValue extra. The Parcelable cast throws
                    // ClassCastException if Notif does not implement Parcelable.
                    Intent intent = new Intent(getActivity(), BookDetail.class);
                    intent.putExtra("notifValue", (Parcelable) dataList.get(position));
                    getActivity().startActivity(intent);
                }
            });
        }

        @Override
        public int getItemCount() {
            // A null list is treated as empty.
            return (dataList != null) ? dataList.size() : 0;
        }


        /**
         * Maps a status code to its reservation label. An unknown code is returned unchanged.
         */
        private String setStatus(String status) {
            if (status.equals("-2"))
                status = getString(R.string.cancelled_reserve);
            else if (status.equals("-1"))
                status = " " + getString(R.string.expired_reserve);
            else if (status.equals("0"))
                status = " " + getString(R.string.upcoming_reserve);
            else if (status.equals("1"))
                status = " " + getString(R.string.finished_reserve);

            return status;
        }

        /**
         * Builds the title as your_booking, a space, then a status word. For example, status "-1"
         * gives your_booking + " " + expired, and an unknown code gives your_booking alone.
         */
        private String setTitle(String status) {
            String title = getString(R.string.your_booking);
            if (status.equals("-2"))
                title = title + " " + getString(R.string.cancelled);
            else if (status.equals("-1"))
                title = title + " " + getString(R.string.expired);
            else if (status.equals("0"))
                title = title + " " + getString(R.string.successful);
            else if (status.equals("1"))
                title = title + " " + getString(R.string.finished);

            return title;
        }

    }
}
