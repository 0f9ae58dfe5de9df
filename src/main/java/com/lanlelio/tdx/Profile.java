/*
 * Shows the user's profile from values cached in SharedPreferences and lets the user edit it in a
 * second panel, upload a picture, open the FAQ or privacy pages, and log out. On start it paints
 * the cached name, email and picture, then fetches the profile without a dialog. Saves go through
 * the same async and asyncResult path with codez 1, while picture uploads go through UploadTask
 * and asyncUploaded. Every successful reply that carries profile data is written to preferences by
 * ProcessData, which then repaints the fields, so preferences are the store every panel reads
 * from. rootView and editView are toggled so that only one shows at a time.
 */
package com.lanlelio.tdx;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import support.Actions;
import support.AsyncHttpPost;
import support.DialogCaller;
import support.LoadingBars;
import support.UploadTask;

public class Profile extends Fragment {
    View rootV;
    SharedPreferences shPrf;
    Actions act;
    /**
     * Shared loading dialog, shown only for requests made with the dialog flag. progressDialog is
     * separate and belongs to picture uploads.
     */
    public ProgressDialog pleaseWait;
    private ProgressDialog progressDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.profile, container, false);

        shPrf = ((MainActivity)getActivity()).shPrf;
        act = ((MainActivity)getActivity()).act;
        pleaseWait = LoadingBars.show(getActivity());
        rootV = v;
        setup();

        return v;
    }

    void setup()
    {
        act.LoadImage(shPrf.getString("img_profile", ""), (ImageView)rootV.findViewById(R.id.profileImg));
        ((TextView) rootV.findViewById(R.id.nameTxt)).setText(shPrf.getString("name", ""));
        ((TextView) rootV.findViewById(R.id.emailTxt)).setText(shPrf.getString("email", ""));

        // Cached values appear at once. Refresh then asks the server for the current profile
        // without a dialog, and ProcessData repaints when the answer arrives.
        Reload();
        Refresh();
    }

    void Refresh() {
        HashMap<String, String> params = new HashMap<>();
        // codez 0 is sent for the fetch; UpdateProfile sends codez 1 to the same endpoint when
        // saving.
        params.put("codez", "0");
        async(R.string.api_profile, params, false);
    }

    void Reload()
    {
        act.LoadImage(shPrf.getString("img_profile", ""), (ImageView)rootV.findViewById(R.id.profileImg));
        ((TextView) rootV.findViewById(R.id.nameTxt)).setText(shPrf.getString("name", ""));
        ((TextView) rootV.findViewById(R.id.emailTxt)).setText(shPrf.getString("email", ""));
    }

    void onBack()
    {
        // Back first leaves the edit panel if it is visible. Only from the main panel does it
        // return MainActivity to page 1.
        if(rootV.findViewById(R.id.editView).isShown())
        {
            RootView();
        }
        else
        {
            ((MainActivity)getActivity()).SetPage(1);
        }
    }

    /**
     * Dispatches by view id. Tapping the name or email text opens the editor, just as the edit
     * button does.
     */
    public void onClick(View v) {
        switch(v.getId())
        {
            case R.id.backBtn:
                onBack();
                break;
            case R.id.editBtn:
                EditAccount();
                break;
            case R.id.faqBtn:
                OpenLink(true);
                break;
            case R.id.privacyBtn:
                OpenLink(false);
                break;
            case R.id.helpBtn:
                act.ShowAlert(getString(R.string.help_center_text));
                break;
            case R.id.logoutBtn:
                // Logout runs only after the user confirms in the dialog.
                DialogCaller.Asking(
                        getActivity(),
                        getString(R.string.confirmation),
                        getString(R.string.sure_logout),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ((MainActivity)getActivity()).Logout();
                            }
                        }
                );
                break;
            case R.id.saveBtn:
                UpdateProfile();
                break;
            case R.id.emailTxt:
                EditAccount();
                break;
            case R.id.nameTxt:
                EditAccount();
                break;
            case R.id.profileImg:
                // MainActivity.onActivityResult takes the camera's photo (request 7) or the gallery's pick (8)
                new AlertDialog.Builder(getActivity()).setItems(new String[]{getString(R.string.camera), getString(R.string.gallery)},
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                getActivity().startActivityForResult(which == 0 ? new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                                        : new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), 7 + which);
                            }
                        }).show();
                break;
        }
    }

    /**
     * Picks the FAQ or privacy URL and title and passes them under the url and title keys that
     * WebViewActivity reads. The English links are used in both cases.
     */
    void OpenLink(boolean faq) {
        Intent i = new Intent(getActivity(), WebViewActivity.class);
        if (faq) {
            i.putExtra("url", getString(R.string.link_faq_en));
            i.putExtra("title", getString(R.string.faq));
        }
        else {
            i.putExtra("url", getString(R.string.link_privacy_en));
            i.putExtra("title", getString(R.string.privacy_policy));
        }
        startActivity(i);
    }

    void UpdateProfile() {
        // Nothing is sent unless the user confirms. The fields are read at the moment of
        // confirmation.
        DialogCaller.Asking(
                getActivity(),
                getString(R.string.confirmation),
                getString(R.string.save_setting) + "?",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String longName = ((EditText) rootV.findViewById(R.id.fullnameEdit)).getText().toString();
                        String email = ((EditText) rootV.findViewById(R.id.emailEdit)).getText().toString();
                        String phone = ((EditText) rootV.findViewById(R.id.phoneEdit)).getText().toString();
                        String institution = ((EditText) rootV.findViewById(R.id.institutionEdit)).getText().toString();
                        // EditAccount shows the country code with a leading +, and the text is
                        // sent exactly as displayed.
                        String countryCode = ((TextView) rootV.findViewById(R.id.countryTxt)).getText().toString();

                        CheckBox promoChk = (CheckBox) rootV.findViewById(R.id.promoChk);
                        // The checkbox state is sent as "1" or "0".
                        String promo = (promoChk.isChecked()) ? "1" : "0";

                        HashMap<String, String> params = new HashMap<>();
                        // An emptied field is left out of the request instead of being sent blank.
                        // send_promo_news and codez are always sent.
                        if (!longName.equals(""))
                            params.put("longname", longName);
                        if (!email.equals(""))
                            params.put("email", email);
                        if (!phone.equals(""))
                            params.put("phone", phone);
                        if (!institution.equals(""))
                            params.put("institution", institution);
                        if (!countryCode.equals(""))
                            params.put("country_code", countryCode);
                        params.put("send_promo_news", promo);
                        params.put("codez", "1");

                        // The true flag shows the loading dialog while the save runs.
                        async(R.string.api_profile, params, true);
                    }
                });
    }

    public void async(int resUrl, HashMap<String, String> dataPost, boolean dialog)
    {
        if(dialog)
            pleaseWait.show();

        // Credentials are written into the caller's map, so the map passed in is changed. An
        // absent token is sent as an empty string, and an absent language falls back to the app's
        // LANG string.
        dataPost.put("apikey", shPrf.getString("token", ""));
        dataPost.put("lang", shPrf.getString("lang", getString(R.string.LANG)));
        AsyncHttpPost asyncHttpPost = new AsyncHttpPost(dataPost);
        asyncHttpPost.setOnResultListener(asyncResult);
        asyncHttpPost.execute(getString(resUrl)); // execute async, get response
    }

    void EditAccount()
    {
        // Switches panels and fills every field from preferences, so the editor always starts from
        // the last stored profile.
        rootV.findViewById(R.id.rootView).setVisibility(View.GONE);
        rootV.findViewById(R.id.editView).setVisibility(View.VISIBLE);

        ((EditText)rootV.findViewById(R.id.fullnameEdit)).setText(shPrf.getString("name", ""));
        ((EditText)rootV.findViewById(R.id.emailEdit)).setText(shPrf.getString("email", ""));
        ((EditText)rootV.findViewById(R.id.phoneEdit)).setText(shPrf.getString("phone", ""));
        ((EditText)rootV.findViewById(R.id.institutionEdit)).setText(shPrf.getString("institution", ""));
        ((TextView)rootV.findViewById(R.id.countryTxt)).setText("+" + shPrf.getString("country_code", ""));
        ((CheckBox)rootV.findViewById(R.id.promoChk)).setChecked(shPrf.getBoolean("send_tdx_news", false));
    }

    void RootView()
    {
        rootV.findViewById(R.id.rootView).setVisibility(View.VISIBLE);
        rootV.findViewById(R.id.editView).setVisibility(View.GONE);
    }

    /**
     * Uploads a bitmap through UploadTask, which gets its own progress dialog. Unlike async, the
     * endpoint travels inside the posted map under url, along with codez 0 and image set to photo.
     */
    public void UpdateProfilePic(Bitmap bitmap)
    {
        HashMap<String, String> dataPost = new HashMap<>();
        dataPost.put("image", "photo");
        dataPost.put("apikey", shPrf.getString("token", ""));
        dataPost.put("lang", shPrf.getString("lang", getString(R.string.LANG)));
        dataPost.put("codez", "0");
        dataPost.put("url", getString(R.string.api_profile));

        progressDialog = new ProgressDialog(getActivity(), ProgressDialog.THEME_HOLO_LIGHT);
        UploadTask uploadTask = new UploadTask(dataPost, progressDialog);
        uploadTask.setOnResultListener(asyncUploaded);
        uploadTask.execute(bitmap);
    }

    AsyncHttpPost.OnAsyncResult asyncResult = new AsyncHttpPost.OnAsyncResult()
    {
        @Override
        public void onResultSuccess(final int resultCode, final String result)
        {
            if (getActivity() == null)
                return; // the screen was left before the reply came
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    pleaseWait.dismiss();

                    try
                    {
                        // The keyboard is closed for every request code except -2.
                        if(resultCode != -2)
                            act.CloseKeyboard(getActivity());

                        // The body is parsed as a one-element array. An empty body becomes "[]"
                        // with length 0 and is ignored.
                        JSONArray jsonArr = new JSONArray("[" + result + "]");
                        if(jsonArr.length() > 0)
                        {
                            JSONObject resultObj = jsonArr.getJSONObject(0);
                            String status = resultObj.getString("status");
                            String message = resultObj.getString("message");
                            if(status.equals("1")) {
                                if(!message.equals(""))
                                    act.ShowToast(message);

                                JSONObject data = resultObj.getJSONObject("data");

                                // Request codes 0 and 1 both carry profile data, so the stored profile
                                // is refreshed in both cases. The message toast above is shown
                                // either way.
                                if(resultCode == 0 || resultCode == 1)
                                {
                                    ProcessData(data);
                                }
                            }
                            else if(status.equals("-1")) {
                                // Server status "-1" logs the user out through Actions.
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
                    // The user gets a generic connection message, while the raw error text goes to
                    // the log.
                    act.ShowToast(getString(R.string.connection_problem));
                    Log.e("error", error);
                }
            });
        }
    };

    UploadTask.OnUploadResult asyncUploaded = new UploadTask.OnUploadResult()
    {
        @Override
        public void onResultSuccess(final int resultCode, final String result)
        {
            if (getActivity() == null)
                return; // the screen was left before the reply came
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    pleaseWait.dismiss();
                    // Both the shared loading dialog and the upload's progress dialog are closed
                    // before the reply is read.
                    progressDialog.dismiss();
                    try
                    {
                        // Unlike asyncResult, this closes the keyboard for every request code.
                        act.CloseKeyboard(getActivity());
                        JSONArray jsonArr = new JSONArray("[" + result + "]");
                        if(jsonArr.length() > 0)
                        {
                            JSONObject resultObj = jsonArr.getJSONObject(0);
                            String status = resultObj.getString("status");
                            String message = resultObj.getString("message");
                            if(status.equals("1")) {
                                JSONObject data = resultObj.getJSONObject("data");
                                if(!message.equals(""))
                                    act.ShowToast(message);

                                // Only request code 0 stores the returned profile. A non-"1" status is
                                // shown as an alert rather than a toast, and this listener never
                                // triggers logout.
                                if(resultCode == 0)
                                    ProcessData(data);
                            }
                            else {
                                if(!message.equals(""))
                                    act.ShowAlert(message);
                            }
                        }
                    }
                    catch(Exception ex)
                    {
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
                    // The failure text from UploadTask is shown to the user as a toast.
                    act.ShowToast(error);
                }
            });
        }
    };

    /**
     * Copies the server's profile into preferences, then repaints the main panel.
     */
    void ProcessData(JSONObject data)
    {
        try {
            // Each getString throws if its key is missing. The catch only prints the trace, so
            // nothing is stored and the screen keeps its old values.
            String email = data.getString("email");
            String phone = data.getString("phone");
            String country_code = data.getString("country_code");
            String send_tdx_news = data.getString("send_tdx_news");
            // An empty send_tdx_news counts as "0". It is stored as a boolean that is true only
            // for "1".
            if (send_tdx_news == null || send_tdx_news.equals(""))
                send_tdx_news = "0";

            // A JSON null comes back from getString as the text "null", which is why these
            // comparisons exist. A phone of "0" is also stored as empty, so phone "null" or "0" is
            // saved as "". Email, institution and country code are stored as received.
            if (phone == null || phone.equals("null") || phone.equals("0"))
                phone = "";

            String institution = data.getString("institution");
            String img = data.getString("img_profile");
            // A null image becomes an empty string before it is stored under img_profile.
            if (img == null || img.equals("null"))
                img = "";
            String longName = data.getString("longname");
            if (longName == null || longName.equals("null"))
                longName = "";

            SharedPreferences.Editor editor = shPrf.edit();
            editor.putString("name", longName);
            editor.putString("email", email);
            editor.putString("phone", phone);
            editor.putString("institution", institution);
            editor.putString("country_code", country_code);
            editor.putString("img_profile", img);
            editor.putBoolean("send_tdx_news", send_tdx_news.equals("1"));
            // commit writes synchronously, so Reload below reads the new values.
            editor.commit();

            Reload();
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
