/*
 * Collects UI, storage, date and system helpers that an activity uses through an instance built
 * with itself as the context. The constructor records that activity both per instance and in the
 * static lastContext, and caches the display size in pixels. The static helpers dpToPx,
 * simpleDialog and GetDrawable read lastContext, so an Actions instance must exist before they
 * run, and they resolve against whichever activity created the latest one. The preference helpers
 * store maps as JSON strings in named SharedPreferences files. ShowAlert and ShowToast post their
 * work to the shared main-thread handler, so they can be called from any thread.
 */
package support;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.lanlelio.tdx.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.CRC32;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class Actions extends Activity {
	/**
	 * Bound to the main looper, so Runnables posted from worker threads run on the UI thread; one
	 * handler is shared by every instance.
	 */
	public static Handler UIHandler = new Handler(Looper.getMainLooper());
	/**
	 * Display width and height in pixels, read once in the constructor.
	 */
	public int ScreenWidth;
	public int ScreenHeight;
	private Context context;
	private static Context lastContext; // the static helpers' context: the activity that made the latest helper
	

	public Actions(Context con){
		this.ScreenWidth = 0;
		this.ScreenHeight = 0;
		context = con;
		lastContext = con;
		DisplayMetrics metrics = new DisplayMetrics();
		((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
		this.ScreenHeight = metrics.heightPixels;
	    this.ScreenWidth = metrics.widthPixels;
	}

	public boolean Logout(){
		SharedPreferences prefs = null;
		try{
			prefs = context.getApplicationContext().getSharedPreferences("general", Context.MODE_PRIVATE);
			// commit writes synchronously, so the cleared preferences are on disk before the
			// activity restarts.
			prefs.edit().clear().commit();
			// Restarts the current screen by finishing it and launching the same intent that
			// started it. Any exception along the way is logged and reported as false.
			Intent intent = ((Activity) context).getIntent();
			((Activity) context).finish();
			context.startActivity(intent);
			Log.e("","logged out");
			return true;
		}catch(Exception e){
			Log.e("cannot logout",e.toString());
			return false;
		}
	}
	public static String escape(String s, boolean stripWhitespaces) {
		// Doubles single quotes, so it's becomes it''s.
		String sql = s.replaceAll("'", "''");
		// Only runs of plain spaces collapse to one; tabs and newlines are kept.
		if (stripWhitespaces) sql = sql.replaceAll("[ ]+", " ");
		return sql;
	}
    //draw radius border
    public GradientDrawable CornerRadius(int fillColor, int strokeColor, int radius) {
        // fillColor and strokeColor are color resource ids resolved through GetColor, not raw
        // color values. The stroke is 1dp wide and radius is given in dp.
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(GetColor(fillColor));
        shape.setStroke(dpToPx(1), GetColor(strokeColor));
        shape.setCornerRadius(dpToPx(radius));
        return shape;
    }
	
	public static int dpToPx(int dp){
		DisplayMetrics displayMetrics=lastContext.getResources().getDisplayMetrics();
	    // The product is truncated, not rounded: 3dp at density 2.75 gives 8.25, which becomes
	    // 8px.
	    return (int) (dp*displayMetrics.density);
	}

	public static AlertDialog simpleDialog(String title, String content){
		// The dialog is only built, not shown; the caller must call show().
		AlertDialog alertDialog=new AlertDialog.Builder(lastContext).create();
		alertDialog.setTitle(title);
		alertDialog.setMessage(content);
		return alertDialog;
	}
	
	public int GetColor(int color){
		return context.getResources().getColor(color);
	}
	public boolean containsAny(String mainStr, String[] subStr){     //check contain string
	    for (int i = 0; i < subStr.length; i++){
	        // Case-insensitive substring test. An empty subStr array gives false, and an empty
	        // element matches any mainStr.
	        if (mainStr.toLowerCase().contains(subStr[i].toLowerCase())){        //case insensitive
	            return true;
	        }
	    }
	    return false;
	}
	public int GetInt(int num){
		return context.getResources().getInteger(num);
	}

	public void ShowAlert(final String message){
		final Context con = context;
		// Posting to UIHandler lets this run from a background thread. The captured context is the
		// instance's activity at call time.
		UIHandler.post(new Runnable(){
			public void run(){
				DialogCaller.ShowDialog(con, message, new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which){
						dialog.dismiss();
					}
				});
			}
		});
	}
	public void ShowToast(final String message){
		UIHandler.post(new Runnable(){
			public void run(){
				Toast.makeText(context, message, Toast.LENGTH_LONG).show();
			}
		});
	}
	public void CloseKeyboard(Activity myActivity){
    	View view = myActivity.getCurrentFocus();
    	// Without a focused view there is no window token to hide the keyboard from, so nothing
    	// happens.
    	if (view != null) {
    	    InputMethodManager imm = (InputMethodManager)myActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
    	    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    	}
    }
	public void SaveMap(String prefname, String hashmap_name, HashMap<String, Object> hashmap){
		SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(prefname, Context.MODE_PRIVATE);
		if (prefs!=null){
			// Values pass through JSONObject, so GetMap returns them as the types JSON parsing
			// produces, not the original objects.
			JSONObject jsonObject = new JSONObject(hashmap);
			String jsonString = jsonObject.toString();
			SharedPreferences.Editor editor = prefs.edit();
			// The old entry is removed and committed first. The new string is then written and
			// committed in a second step.
			editor.remove(hashmap_name).commit();
			editor.putString(hashmap_name, jsonString);
			editor.commit();
		}
	}
	public LinkedHashMap<String, Object> GetMap(String prefname, String hashmap_name){
		LinkedHashMap<String, Object> hashmap = new LinkedHashMap<String, Object>();
		SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(prefname, Context.MODE_PRIVATE);
		if (prefs!=null){
			try{
				// A missing entry defaults to an empty JSON object, giving an empty map. A parse
				// failure is printed, and the map is returned as filled so far. Key order follows
				// JSONObject iteration.
				String jsonString = prefs.getString(hashmap_name, (new JSONObject()).toString());
				JSONObject jsonObject = new JSONObject(jsonString);
				Iterator<String> keysItr = jsonObject.keys();
				while(keysItr.hasNext()) {
					String key = keysItr.next();
					Object value = jsonObject.get(key);
					hashmap.put(key, value);
				}
			}
			catch(Exception e){
				e.printStackTrace();
			}
		}
		return hashmap;
	}
	public boolean CheckMap(String prefname, String hashmap_name){
		SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(prefname, Context.MODE_PRIVATE);
		if (prefs!=null && prefs.contains(hashmap_name)) return true;
		return false;
	}
	public boolean RemoveMap(String prefname, String hashmap_name){
		SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(prefname, Context.MODE_PRIVATE);
		prefs.edit().remove(hashmap_name).commit();
		// Reports whether the key still exists after removal, so false means the entry is gone and
		// true means it survived.
		return CheckMap(prefname, hashmap_name);
	}
	public int CountMap(String prefname){
		int result = 0;
		SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(prefname, Context.MODE_PRIVATE);
		Map<String,?> keys = prefs.getAll();
	    for(Map.Entry<String,?> entry : keys.entrySet()){
	        // Counts every key with a non-null value in the whole preferences file, not only the
	        // maps saved by SaveMap.
	        if (entry.getValue() != null) result++;
	    }
		return result;
	}
	
	public static Drawable GetDrawable(int resource){
		// From Lollipop on, ContextCompat loads the drawable; older releases use the deprecated
		// Resources.getDrawable.
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
			return ContextCompat.getDrawable(lastContext, resource);
		else 
			return lastContext.getResources().getDrawable(resource);
	}
	
	public int GetDimen(int resource){
		// getDimensionPixelSize converts the dimension to whole pixels.
		return context.getResources().getDimensionPixelSize(resource);
	}
	
	public View HorizontalLine(int color, int i){
		View view=new View(context);
		// Full-width line that is i dp thick; VerticalLine below swaps the two dimensions.
		view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(i)));
		view.setBackgroundColor(GetColor(color));
		return view;
	}

	public View VerticalLine(int color, int i){
		View view=new View(context);
		view.setLayoutParams(new ViewGroup.LayoutParams(dpToPx(i), ViewGroup.LayoutParams.MATCH_PARENT));
		view.setBackgroundColor(GetColor(color));
		return view;
	}
	
	public ImageView CreateImage(int resource, int sizeW, int sizeH, int padding){
		ImageView image = new ImageView(context);
		// Each later line can override the earlier ones. Both sizes positive gives sizeW by sizeH
		// in dp, and a zero sizeW gives MATCH_PARENT by WRAP_CONTENT. A zero sizeH always wins
		// with WRAP_CONTENT by MATCH_PARENT, so CreateImage(r, 40, 0, 8) ignores the 40.
		LinearLayout.LayoutParams params = (sizeW>0)?new LinearLayout.LayoutParams(dpToPx(sizeW), ViewGroup.LayoutParams.WRAP_CONTENT):null;
		params = (sizeH>0)?new LinearLayout.LayoutParams((sizeW>0)?dpToPx(sizeW):ViewGroup.LayoutParams.WRAP_CONTENT, dpToPx(sizeH)):params;
		params = (sizeW==0)?new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT):params;
		params = (sizeH==0)?new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT):params;
		image.setLayoutParams(params);
		image.setImageDrawable(GetDrawable(resource));
		image.setAdjustViewBounds(true);
		// Padding is applied in raw pixels, not converted from dp.
		image.setPadding(padding, padding, padding, padding);
		return image;
	}
	public ArrayList<HashMap<String, Object>> PopulateData(JSONObject res, String key){
		ArrayList<HashMap<String, Object>> result= new ArrayList<HashMap<String, Object>>();
		try {
			// A missing key or a non-object element throws JSONException, which is printed. The
			// maps collected before it are still returned.
			JSONArray listData= res.getJSONArray(key);
			for(int i=0;i<listData.length();i++){
				HashMap<String, Object> map= new HashMap<String, Object>();
				JSONObject obj= listData.getJSONObject(i);
				Iterator<String> iter = obj.keys();
				while(iter.hasNext()){
					String keys = iter.next();
					map.put(keys,obj.get(keys));
				}
				result.add(map);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}
	public Intent BundleIntent(String status, HashMap<String, String> map_res){
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putString("status", status);
		if(map_res!=null && map_res.size()>0){
			for(String key:map_res.keySet()){
				// Entries are added after status, so a key named status in map_res overwrites the
				// status argument.
				bundle.putString(key, map_res.get(key));
			}
		}
		// Receivers must first read the Bundle stored under the extra named bundle, then the
		// individual strings inside it.
		intent.putExtra("bundle", bundle);
		return intent;
	}
	public Intent NewIntent(Class cls, String userId, String token){
		Intent data = new Intent(context, cls);
		data.putExtra("USER_ID", userId);
		data.putExtra("TOKEN", token);
		return data;
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}
	public int ConvertCrc32(String id){
		CRC32 crc32 = new CRC32();
		crc32.update(id.getBytes());
		// CRC32 yields an unsigned 32-bit value in a long. The cast keeps the low 32 bits, so
		// values of 2^31 or more come out negative. Bytes use the platform default charset.
		return (int) crc32.getValue();
	}
	public static void DeleteCache(Context context) {     //delete cache inside the application, not phone's cache
	    try {
	    	// Any exception during deletion is swallowed, so callers get no result.
	    	deleteDir(context.getCacheDir());
	    } catch (Exception e) { }
	}
	private static boolean deleteDir(File dir) {     //recursively remove your application's cache directories
	    // Children are deleted first because File.delete only removes empty directories. The first
	    // failure stops the walk and returns false, and null or a path that is neither file nor
	    // directory also gives false.
	    if (dir != null && dir.isDirectory()) {
	        String[] children = dir.list();
	        for (int i = 0; i < children.length; i++) {
	            boolean success = deleteDir(new File(dir, children[i]));
	            if (!success) return false;
	        }
	        return dir.delete();
	    } else if(dir!= null && dir.isFile()) return dir.delete();
	    else return false;
	}
	public void LoadImage(String url, ImageView pic){                                      //load images fast
		// Shows the placeholder while loading, center-crops the result, and caches both the
		// downloaded data and the transformed image on disk.
		Glide.with(context).load(url).apply(new RequestOptions()
				.placeholder(R.drawable.placeholder).centerCrop().diskCacheStrategy(DiskCacheStrategy.ALL))
				.into(pic);
	}
	public void RemoveSelf(View view){
		ViewGroup parent = (ViewGroup)view.getParent();
		// The view must sit inside a ViewGroup; with no parent, getParent returns null and
		// removeView throws.
		parent.removeView(view);
	}
	public byte[] getBytes(InputStream inputStream) throws IOException {      //convert from inputstream to bytearray
		ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
		int bufferSize = 1024;
		byte[] buffer = new byte[bufferSize];
		int len = 0;
		// Reads up to 1024 bytes per call until read returns -1. The stream is left open for the
		// caller to close.
		while ((len = inputStream.read(buffer)) != -1) {
			byteBuffer.write(buffer, 0, len);
		}
		return byteBuffer.toByteArray();
	}

    /**
     * check OS is Android 6.0 (API 23) or newer
     */
    public boolean isOSmore6() {
        return android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.LOLLIPOP_MR1;
    }

    public String[] RemoveArray(String[] all, String[] remove){
        List<String> toRemove = new ArrayList<String>(Arrays.asList(remove));
        Log.e(all.toString(),toRemove.toString());
        List<String> list = new ArrayList<String>();
        for (int i=0;i<all.length;i++){
            // Keeps the original order and drops every occurrence of any value listed in remove.
            if (!toRemove.contains(all[i])){
                list.add(all[i]);
            }
        }
        String[] arr = new String[list.size()];
        arr = list.toArray(arr);
        return arr;
    }

    // check network connection
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager
                .getActiveNetworkInfo();
        // With no active network, getActiveNetworkInfo returns null and the result is false.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * This method used for check email valid or not
     *
     * @param target
     * @return true if email pattern match, otherwise false
     */
    public boolean isValidEmail(CharSequence target) {
        if (TextUtils.isEmpty(target)) {
            return false;
        } else {
            return android.util.Patterns.EMAIL_ADDRESS.matcher(target)
                    .matches();
        }
    }

    /**
     * check duplication in array
     * @param array
     * @return true if duplicate, otherwise false
     */
    public boolean hasDuplicate(int[] array) {
        Set<Integer> set = new HashSet<Integer>();
        for (int i : array) {
            // Set.add returns false when the value is already present, which marks the first
            // repeat.
            if (!set.add(i)) {
                return true;
            }
        }
        return false;
    }

    /**
     * check duplication in array
     * @param array
     * @return true if duplicate, otherwise false
     */
    public boolean hasDuplicate(String[] array) {
        Set<String> set = new HashSet<String>();
        for (String str : array) {
            // Empty strings are skipped, so {"", "", "a"} counts as no duplicate while {"a", "b",
            // "a"} returns true.
            if(!str.equals("")&&!set.add(str)){
                return true;
            }
        }
        return false;
    }

    public boolean isPastDay(Date date){
        String DATE_FORMAT = "yyyy-MM-dd";
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);

        try{
            // Formatting to yyyy-MM-dd and parsing back drops the time, giving midnight of that
            // day. Any earlier day therefore lies before now and returns true, while today is
            // excluded by isToday even though its midnight is also past.
            Date filledDate = new SimpleDateFormat(DATE_FORMAT).parse(sdf.format(date));
            Date now=new Date();
            return (filledDate.before(now)&&!isToday(date));
        }catch (ParseException ex){
            return false;
        }
    }
    public boolean isToday(Date date){
        return DateUtils.isToday(date.getTime());
    }
    public boolean isTomorrow(Date date){
        // Subtracting one day and asking whether that lands today marks any moment of the next
        // calendar day as tomorrow.
        return DateUtils.isToday(date.getTime()-DateUtils.DAY_IN_MILLIS);
    }
    public boolean isYesterday(Date date){
        // Adding one day works the same way for the previous calendar day.
        return DateUtils.isToday(date.getTime()+DateUtils.DAY_IN_MILLIS);
    }
    public boolean moreThanMonth(Date date){
        Date now = new Date();
        // getYear counts from 1900 and getMonth is zero-based, so each value is a running month
        // index. With now in March (2) and date in May (4) of the same year, 2+1 < 4 gives true;
        // April (3) gives false, so the date must be at least two calendar months ahead.
        int nowMonth=now.getYear()*12+now.getMonth()+1;
        int dateMonth=date.getYear()*12+date.getMonth();
        return dateMonth>nowMonth;
    }
    public long DifferentMinute(String firstTime, String lastTime) {
        long difference = 0;
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            Date date1 = format.parse(firstTime);
            Date date2 = format.parse(lastTime);
            // Whole minutes, truncated toward zero: 10:00:00 to 10:02:59 gives 2. The result is
            // negative when lastTime is earlier, and a parse failure leaves it at 0.
            difference = (date2.getTime() - date1.getTime()) / DateUtils.MINUTE_IN_MILLIS;
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return difference;
    }
    public boolean isPackageInstalled(String packageName) {
        try {
            PackageManager pm= context.getPackageManager();
            // getPackageInfo throws NameNotFoundException when the package is absent, which is
            // mapped to false.
            pm.getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public void OpenPackage(String packageName){
        PackageManager pm =  context.getPackageManager();
        // getLaunchIntentForPackage returns null for a package without a launchable activity, and
        // then nothing starts.
        Intent launchIntent = pm.getLaunchIntentForPackage(packageName);
        if (launchIntent != null) {
            if(isPackageInstalled(packageName))
                context.startActivity(launchIntent);//null pointer check in case package name was not found
        }
    }
}
