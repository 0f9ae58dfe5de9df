/*
 * Shows the details of one booking that arrives in the launching intent as a parcelable Notif
 * under "notifValue". onCreate prepares the preferences, helpers and window, then setup fills the
 * screen. setup renders the Notif's QR text into a bitmap, writes the booking fields into labelled
 * text views, and puts the comma-separated visitor list one name per line. Back, whether from the
 * hardware key or the backBtn view, only finishes the activity.
 */
package com.lanlelio.tdx;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import oop.Notif;

import support.Actions;
import support.LoadingBars;

public class BookDetail extends Activity {

    public SharedPreferences shPrf;
    public Actions act;
    public ProgressDialog pleaseWait;
    Notif notif = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        shPrf = getBaseContext().getSharedPreferences("general",Context.MODE_PRIVATE);
        act = new Actions(this);
        pleaseWait = LoadingBars.show(this);
        super.onCreate(savedInstanceState);

        Window w = getWindow();
        w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        // The no-title feature has to be requested before setContentView, because Android rejects
        // window features requested after content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.book_detail);
        // setup must run after setContentView, since every view it looks up lives in the
        // book_detail layout.
        setup();
    }

    void setup(){
        notif = (Notif) getIntent().getParcelableExtra("notifValue");

        /* QR Code */
        QRCodeWriter writer = new QRCodeWriter();
        try {
            // Encodes the QR text into a 512 by 512 matrix. A WriterException skips the image, but
            // the text fields below are still filled.
            BitMatrix bitMatrix = writer.encode(notif.getQrCode(), BarcodeFormat.QR_CODE, 512,512);
            int width = bitMatrix.getWidth();
            int height = bitMatrix.getHeight();
            // RGB_565 has no alpha channel, which is enough for two colours. Each set matrix bit
            // becomes a black pixel and each clear bit a white one.
            Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
            for (int x = 0; x < width; x++) {
                for (int y = 0; y < height; y++) {
                    bmp.setPixel(x, y, bitMatrix.get(x,y) ? Color.BLACK:Color.WHITE);
                }
            }
            ImageView img = (ImageView)findViewById(R.id.qrImg);
            img.setImageBitmap(bmp);
        } catch (WriterException e) {
            e.printStackTrace();
        }

        TextView titleTxt = (TextView)findViewById(R.id.fronttitleTxt);
        TextView infoTxt = (TextView)findViewById(R.id.infoTxt);
        TextView booktimeTxt = (TextView)findViewById(R.id.booktimeTxt);
        TextView bookingcodeTxt = (TextView)findViewById(R.id.bookingcodeTxt);
        TextView fullnameTxt = (TextView)findViewById(R.id.fullnameTxt);
        TextView phoneTxt = (TextView)findViewById(R.id.phoneTxt);
        TextView visitdateTxt = (TextView)findViewById(R.id.visitdateTxt);
        TextView numvisitorTxt = (TextView)findViewById(R.id.numvisitorTxt);
        TextView visitorTxt = (TextView)findViewById(R.id.visitorTxt);

        // The greeting uses the name saved in the "general" preferences and falls back to an empty
        // string when none is stored.
        titleTxt.setText(getString(R.string.congrats)+", "+shPrf.getString("name","")+"!");
        booktimeTxt.setText(": "+notif.getBookTime());
        bookingcodeTxt.setText(": "+notif.getCode());
        fullnameTxt.setText(": "+notif.getFullname());
        phoneTxt.setText(": "+notif.getPhone());
        visitdateTxt.setText(": "+notif.getVisitTime());
        numvisitorTxt.setText(": "+notif.getNumberVisitor());

        // Puts each visitor on its own line with a leading space and keeps its comma. For "a,b,c"
        // the loop builds " a,", then " a,\n b,", and ends with " a,\n b,\n c". Parts are not
        // trimmed, so "a, b" gives a second line with two leading spaces.
        String visitor = "";
        String [] arrS = notif.getVisitor().split(",");
        for (int i=0;i<arrS.length;i++){
            if (!visitor.equals("")){visitor += "\n";}
            visitor += " "+arrS[i];
            if (i<(arrS.length-1)){visitor += ",";}
        }
        visitorTxt.setText(visitor);
    }

    /******************************** ALL CLICK ***************************************/
    public void detailClick(View v){
        // Only backBtn is handled, so clicks from any other view id do nothing.
        int id = v.getId();
        switch(id){
            case R.id.backBtn : onBack(); break;
        }
    }

    /********************************** BACK BTN **************************************/
    @Override
    public void onBackPressed() { onBack(); }
    void onBack(){ finish(); }

}
