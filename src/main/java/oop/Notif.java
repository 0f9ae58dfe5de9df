/*
 * Holds one booking record (status, booking code, visitors, dates, QR code, and the booker's name
 * and phone) parsed from a booking JSON object and carried between Android components as a
 * Parcelable. The JSON constructor reads each value with getString, so any missing key throws
 * JSONException and no object is built. writeToParcel and the Parcel constructor must keep the
 * same eleven-string order, which here puts visitTime before visitor. CREATOR ties the two
 * together when the system unparcels an instance.
 */
package oop;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class Notif implements Parcelable {
    private String status,date,title,code,visitor,visitTime,qrCode,bookTime,fullname,phone,countryCode;

    public String getPhone() {
        return phone;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getFullname() {
        return fullname;
    }

    public void setFullname(String fullname) {
        this.fullname = fullname;
    }

    public String getBookTime() {
        return bookTime;
    }

    public void setBookTime(String bookTime) {
        this.bookTime = bookTime;
    }

    public String getQrCode() {
        return qrCode;
    }

    public void setQrCode(String qrCode) {
        this.qrCode = qrCode;
    }
    protected Notif(Parcel in) {
        status = in.readString();
        date = in.readString();
        title = in.readString();
        code=in.readString();
        visitTime=in.readString();
        visitor=in.readString();
        qrCode=in.readString();
        bookTime=in.readString();
        fullname=in.readString();
        phone=in.readString();
        countryCode=in.readString();
    }

    public String getVisitTime() {
        return visitTime;
    }

    public void setVisitTime(String visitTime) {
        this.visitTime = visitTime;
    }

    /**
     * Both date and bookTime are taken from book_date, and visitTime comes from event_date. Title
     * is not read here, so it stays null until setTitle is called.
     */
    public Notif(JSONObject bookingObj) throws JSONException {
        setStatus(bookingObj.getString("booking_status"));
        date = bookingObj.getString("book_date");
        code=bookingObj.getString("booking_code");
        bookTime=bookingObj.getString("book_date");
        visitor=bookingObj.getString("visitors");
        visitTime=bookingObj.getString("event_date");
        qrCode=bookingObj.getString("qr_code");
        fullname=bookingObj.getString("longname");
        phone=bookingObj.getString("phone");
        countryCode=bookingObj.getString("country_code");
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getVisitor() {
        return visitor;
    }

    public void setVisitor(String visitor) {
        this.visitor = visitor;
    }

    /**
     * Counts comma-separated entries: "Ann,Bo" gives 2. An empty string still gives 1 because
     * split returns one empty element, and trailing commas are dropped, so "Ann,Bo," also gives 2.
     */
    public int getNumberVisitor(){
        return visitor.split(",").length;
    }
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(status);
        dest.writeString(date);
        dest.writeString(title);
        dest.writeString(code);
        dest.writeString(visitTime);
        dest.writeString(visitor);
        dest.writeString(qrCode);
        dest.writeString(bookTime);
        dest.writeString(fullname);
        dest.writeString(phone);
        dest.writeString(countryCode);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Notif> CREATOR = new Creator<Notif>() {
        @Override
        public Notif createFromParcel(Parcel in) {
            return new Notif(in);
        }

        @Override
        public Notif[] newArray(int size) {
            return new Notif[size];
        }
    };
}
