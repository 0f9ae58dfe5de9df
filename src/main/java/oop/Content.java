/*
 * Holds one content entry (a title, body text, a sub-content type, and either an image URL or a
 * video ID) built from a JSON object and passed between Android components as a Parcelable. The
 * JSON constructor fills the fields and writeToParcel flattens them. CREATOR rebuilds an instance
 * through the Parcel constructor, which must read the five strings in exactly the order they are
 * written.
 */
package oop;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class Content implements Parcelable {
    private String title, content, image, subContent, youtubeID;


    public String getTitle() {
        return title;
    }

    public String getYoutubeID() {
        return youtubeID;
    }

    public void setYoutubeID(String youtubeID) {
        this.youtubeID = youtubeID;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getSubContent() {
        return subContent;
    }

    public void setSubContent(String subContent) {
        this.subContent = subContent;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(title);
        parcel.writeString(content);
        parcel.writeString(image);
        parcel.writeString(subContent);
        parcel.writeString(youtubeID);
    }

    public static final Parcelable.Creator<Content> CREATOR = new
            Parcelable.Creator<Content>() {
                public Content createFromParcel(Parcel in) {
                    return new Content(in);
                }

                public Content[] newArray(int size) {
                    return new Content[size];
                }
            };

    public Content(JSONObject contentObj) throws JSONException {
        setTitle(contentObj.getString("title"));
        setContent(contentObj.getString("content"));
        // Only the first element of the assets array is read. A missing or empty array throws
        // JSONException. Its asset_url goes to image or youtubeID depending on asset_type.
        String assetType=contentObj.getJSONArray("assets").getJSONObject(0).getString("asset_type");
        String assetURL=contentObj.getJSONArray("assets").getJSONObject(0).getString("asset_url");
        // An asset_type other than icon or youtube leaves both image and youtubeID null.
        if(assetType.equals("icon")){
            setImage(assetURL);
        }

        setSubContent(contentObj.getString("sub_content_type"));
        if(assetType.equals("youtube")){
            setYoutubeID(assetURL);
        }
    }

    /**
     * Each read must match the write at the same position in writeToParcel, or values land in the
     * wrong fields.
     */
    protected Content(Parcel in) {
        title = in.readString();
        content = in.readString();
        image = in.readString();
        subContent = in.readString();
        youtubeID = in.readString();
    }
}
