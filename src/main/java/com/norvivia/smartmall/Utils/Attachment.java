/*
 * A model for an attached file. It holds a name, an id, a type string from the constants below, a
 * server url, a local filePath or content Uri, a size, video metadata and UI flags. The type is
 * set directly or guessed from a file extension, and it decides where data is read from: AUDIO,
 * VIDEO and IMAGE use filePath, while other types go through the ContentResolver and uri. Server
 * URLs are built by prefixing InternetReader directory constants. Static helpers share one
 * MediaMetadataRetriever to grab video frames, encode a frame as base64, and format byte counts.
 */
package com.norvivia.smartmall.Utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;

import com.norvivia.smartmall.Global;
import com.norvivia.smartmall.ManagedActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;

public class Attachment {
    /**
     * NONE is the default type; isNotEmpty is false while the type is NONE.
     */
    public static final String NONE = "NONE";
    public static final String ENCRYPTEDVIDEO = "ENCRYPTEDVIDEO";


    public static final String PDF = "PDF";
    public static final String WORD = "WORD";
    public static final String PPT = "PPT";
    public static final String EXCEL = "EXCEL";
    public static final String IMAGE = "IMAGE";
    public static final String AUDIO = "AUDIO";
    public static final String VIDEO = "VIDEO";
    public static final String TEXT = "TEXT";
    public static final String CSV = "CSV";
    public static final String FILE = "FILE";
    public static final String ZIP = "ZIP";
    public static final String NOTE = "NOTE";

    String name = "";
    String id = "";
    String url = "";
    int icon = 0;
    String type = NONE;
    String data = "";
    String filePath = "";
    String videoSnapshotUrl = "";
    boolean isUploaded = false ;
    private String snapShotName="";
    private String fileName = "";
    private String attachmentFileSize="";
    private String videoLength="";
    private boolean playing = false;
    String imageUrl = "";

    private boolean downloading;
    public Attachment(){
        // The id is the current time in milliseconds, so two attachments created in the same
        // millisecond get the same id.
        id = String.valueOf(System.currentTimeMillis());
    }
    public Attachment(String name, String id) {
        this.name = name;
        this.id = id;
    }
    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }
    public String getId() {
        return id;
    }
    public void setId(String id) {
        this.id = id;
    }
    public String getType() {
        return type;
    }
    public Attachment setType(String type) {
        // An empty type string is stored as NONE. The method returns this so calls can be chained.
        this.type = type.length()<1?NONE:type;
    return this;
    }

    public int getIcon(){
        return getIcon(false);
    }
    public int getIcon( boolean isSender){
        return 0;
    }

    public int getDarkIcon(){
        return 0;
    }

    public int getXMPPIcon(){
        return 0;
    }

    public String getUrl() {
        return url;
    }

    public String getImageUrl() {
        // An explicit imageUrl wins; otherwise the default image directory is prefixed to url.
        return imageUrl.length()>0?imageUrl:InternetReader.defimagedir+getUrl();
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getAttachmentFullUrl(){
        return InternetReader.blogfilehost+ getUrl();
    }

    public boolean exists(ManagedActivity activity){
        // This checks for a file named getName() directly inside the app's external Downloads
        // directory.
        File file = new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath()+"/"+getName());
        return file.exists();
    }


    public void setUrl(String url) {
        this.url = url;
    }


    public void setData(String data) {
        this.data = data;
    }

    public String getData() {
        return data;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
        // The name follows the last path segment; for example, "/x/y/b.pdf" gives "b.pdf".
        setName(new File(getFilePath()).getName());
    }

    /**
     * The last piece returned by Global.split is taken as the extension and checked with substring
     * tests in a fixed order. The type starts as FILE, and every later match overwrites it, so the
     * last matching test wins. For example, for "3gpp" both the 3gp and the 3gpp tests match,
     * giving VIDEO, and "PDF" lowercases to "pdf", giving PDF.
     */
    public void guessFileTypeFromName(String name){
        String[] parts = Global.split(name,".");
        String extension = parts[parts.length-1];
        setType(FILE);
        if(extension.toLowerCase().contains("pdf")){
            setType(PDF);
        }
        if(extension.toLowerCase().contains("doc")){
            setType(WORD);
        }
        if(extension.toLowerCase().contains("docx")){
            setType(WORD);
        }
        if(extension.toLowerCase().contains("ppt")){
            setType(PPT);
        }
        if(extension.toLowerCase().contains("pptx")){
            setType(PPT);
        }
        if(extension.toLowerCase().contains("xls")){
            setType(EXCEL);
        }
        if(extension.toLowerCase().contains("xlsx")){
            setType(EXCEL);
        }
        if(extension.toLowerCase().contains("jpg")){
            setType(IMAGE);
        }
        if(extension.toLowerCase().contains("jpeg")){
            setType(IMAGE);
        }
        if(extension.toLowerCase().contains("png")){
            setType(IMAGE);
        }
        if(extension.toLowerCase().contains("gif")){
            setType(IMAGE);
        }
        if(extension.toLowerCase().contains("mp3")){
            setType(AUDIO);
        }
        if(extension.toLowerCase().contains("wav")){
            setType(AUDIO);
        }
        if(extension.toLowerCase().contains("3gp")){
            setType(VIDEO);
        }
        if(extension.toLowerCase().contains("3gpp")){
            setType(VIDEO);
        }
        if(extension.toLowerCase().contains("mp4")){
            setType(VIDEO);
        }
        if(extension.toLowerCase().contains("txt")){
            setType(TEXT);
        }
        if(extension.toLowerCase().contains("csv")){
            setType(CSV);
        }
        if(extension.toLowerCase().contains("zip")){
            setType(ZIP);
        }
    }

    public InputStream getInputStream(Context context) {
        try {
            // Media types open filePath directly, and all others open uri through the
            // ContentResolver. On any failure the user sees a toast and null is returned, so
            // callers must check for null.
            return getType().equals(AUDIO) || getType().equals(VIDEO) || getType().equals(IMAGE) ? new FileInputStream(new File(getFilePath())) : context.getContentResolver().openInputStream(getUri());
        } catch (Exception e) {
            ManagedActivity.getInstance().toast("Unable to process file");
            return null;
        }
    }

    public long getFileSize(Context context) {
        // The size source follows the same split as getInputStream: file length for media, or a
        // ContentResolver query on uri for the rest.
        if (getType().equals(AUDIO)||getType().equals(IMAGE) || getType().equals(VIDEO)) return new File (getFilePath()).length();
        return RealPathUtils.querySize(context.getContentResolver(), getUri());
    }


    /**
     * Only AUDIO reads from filePath here. The bytes are copied one at a time and decoded with the
     * platform default charset. A failure to open returns the exception text rather than null.
     */
    private String readText(Context context) {
        try {
            InputStream in = getType().equals(AUDIO) ? new FileInputStream(new File(getFilePath())) : context.getContentResolver().openInputStream(getUri());
            ByteArrayOutputStream outputstream = new ByteArrayOutputStream();
            try {

                int i = in.read();

                while (i != -1) {
                    outputstream.write(i);
                    i = in.read();
                }
                in.close();
            } catch (IOException e) {
                 e.printStackTrace();
            }


            return outputstream.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return e.toString();
        }
    }

    /**
     * Images are always accepted; otherwise the size must be under 5283920 bytes. A null uri makes
     * toString throw, which moves the check to filePath. An empty uri string returns false without
     * checking the file.
     */
    public boolean isAcceptable(Context context){
        if(getType().equals(IMAGE)) return true;
        try {
            if (getUri().toString().length() > 0)
                return RealPathUtils.querySize(context.getContentResolver(), getUri()) < 5283920L;
        } catch ( Exception e){
            // no usable uri, fall back to the local file
            try {
                if ( new File (this.filePath).length()<5283920L) return true;
            } catch (Exception e1){}
        }
        return false;
    }

    public boolean isNotEmpty(){
    return !(getType().equals(NONE));
    }

    public boolean isImage(){
        if(getType().equals(IMAGE)) return true;
        return false;
    }

    Uri uri;

    public Uri getUri() {
        return uri;
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }
    /**
     * The retriever is created lazily and shared by all instances and by the static helpers; each
     * use sets its own data source before reading.
     */
    static MediaMetadataRetriever mediaMetadataRetriever;

    Bitmap capture(Context context, int seconds) {
        if (mediaMetadataRetriever == null)
            mediaMetadataRetriever = new MediaMetadataRetriever();
        mediaMetadataRetriever.setDataSource(context, Uri.parse(getFilePath()));
        // The seconds are converted to microseconds, so capture(context, 1) asks for the frame at
        // 1,000,000 µs.
        Bitmap bitmap = mediaMetadataRetriever.getFrameAtTime(seconds * 1000000L); //unit in microsecond
        return bitmap;
    }
    File downloadPath = null;
    public static Bitmap getSnapshot(Context context, String videoPath){
        if (mediaMetadataRetriever == null)
            mediaMetadataRetriever = new MediaMetadataRetriever();
        mediaMetadataRetriever.setDataSource(context, Uri.parse(videoPath));
        // 1000 µs is one millisecond into the video.
        Bitmap bitmap = mediaMetadataRetriever.getFrameAtTime(1000); //unit in microsecond
        return bitmap;
    }

    public String getVideoSnapShotAsString(Context context){
        return getVideoSnapShotAsString(context,false);
    }
    public String getVideoLengthAsString(Context context){
        if (mediaMetadataRetriever == null)
            mediaMetadataRetriever = new MediaMetadataRetriever();
        mediaMetadataRetriever.setDataSource(context, Uri.parse(getFilePath()));
       // Duration metadata is a count of milliseconds in string form. parseLong throws if the key
       // is missing, and getVideoLength formats the raw value returned here.
       long duration =  Long.parseLong(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        return String.valueOf(duration);
    }
    public String getVideoSnapShotAsString(Context context,boolean isUrgent){
        try {
            // The frame at one second is used, and any failure, including a null frame, yields "".
            Bitmap img = capture(context, 1);
            return getVideoSnapShotAsString(context,img,isUrgent);
        } catch (Exception e){
            return "";
        }
    }
    public static String getVideoSnapShotAsString(Context context,Bitmap img){
         return getVideoSnapShotAsString(context,img,false);
    }
    /**
     * The frame is written as a quality-100 JPEG to upl.jpg in the external storage root,
     * overwriting it each time. That path is then passed to ImageLoadingUtils.compressImage with
     * 500 for both size arguments when urgent and 20 otherwise, and the result is base64-encoded.
     * Any exception returns "".
     */
    public static String getVideoSnapShotAsString(Context context,Bitmap img,boolean isUrgent){
        String encodedString = "";
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            img.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
            byte[] byteArray = bytes.toByteArray();
            File destination = new File(Environment.getExternalStorageDirectory(),
                    "upl.jpg");
            FileOutputStream outputStream = new FileOutputStream(destination);
            outputStream.write(byteArray);
            outputStream.close();
            int defaultSize = isUrgent?500:20;
            MyBase64 b64 = new MyBase64();
            String path =  destination.getAbsolutePath();
            return b64.encode(ImageLoadingUtils.compressImage(path,defaultSize,defaultSize));
        } catch (Exception e) {
            return encodedString;
        }
    }

    public String getVideoSnapshotUrl() {
        return videoSnapshotUrl;
    }
    public String getVideoSnapshotFullUrl() {
        // The full URL is the blog image directory followed by the stored snapshot url.
        return InternetReader.blogimagedir+videoSnapshotUrl;
    }


    public void setVideoSnapshotUrl(String videoSnapshotUrl) {
        this.videoSnapshotUrl = videoSnapshotUrl;
    }



    public static int getIconFromExtension(String fileExtension) {
        Attachment attachment = new Attachment();
        // A throwaway attachment named "a."+extension reuses the guessing rules; for example,
        // "mp4" sets VIDEO before the icon is read.
        attachment.guessFileTypeFromName("a."+fileExtension);
        return attachment.getXMPPIcon();
    }

    public boolean isHashTag() {
return getName().startsWith("#");
    }

    public boolean isAudio() {
        return getType().equalsIgnoreCase(AUDIO);
    }

    public boolean isDownloaded(){
        return getDownloadPath().exists();
    }

    public File getDownloadPath(){
        // An explicit downloadPath wins. Otherwise, with type PDF, id "17" and url "x.pdf", the
        // path is E-LEARNING.NG/PDF/17x.pdf under public external storage.
        return downloadPath!=null?downloadPath:new File (Environment.getExternalStoragePublicDirectory("E-LEARNING.NG")+"/"+getType(), getId() + getUrl());
    }

    public void setDownloadPath(File downloadPath) {
        this.downloadPath = downloadPath;
    }

    public boolean isUploaded() {
        return isUploaded;
    }

    public void setUploaded(boolean uploaded) {
        isUploaded = uploaded;
    }

    public void setSnapShotName(String snapShotName) {
        this.snapShotName = snapShotName;
    }

    public String getSnapShotName() {
        return snapShotName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFileName() {
        return fileName;
    }

    public void setAttachmentFileSize(String attachmentFileSize) {
        this.attachmentFileSize = attachmentFileSize;
    }

    public String getAttachmentFileSize() {
        return attachmentFileSize;
    }
    public String getAttachmentFileSizeInMB(){
        if(getAttachmentFileSize().length()>0) {
            // attachmentFileSize holds a byte count as a decimal string; text that is not a number
            // makes parseLong throw.
            return getFileSize(Long.parseLong(getAttachmentFileSize()));
        }
        return "";
    }
    public static String getFileSize(long size) {
        if(size <= 0) return "0";
        final String[] units = new String[] { "B", "KB", "MB", "GB", "TB" };
        // digitGroups is the whole part of log base 1024 of size. For 1536 it is 1 (about 1.06),
        // so 1536/1024 prints as "1.5 KB". Zero or negative sizes return "0" with no unit.
        int digitGroups = (int) (Math.log10(size)/Math.log10(1024));
        return new DecimalFormat("#,##0.#").format(size/Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    }

    public String getVideoSnapshotUrlFromName() {
        // The snapshot URL is derived from the attachment url plus ".jpg", unlike
        // getVideoSnapshotFullUrl, which uses the stored snapshot url.
        return InternetReader.blogimagedir+getUrl()+".jpg";
    }

    public boolean isVideo() {
        return  getType().equals(VIDEO);
    }

    public boolean hasFileSize() {
        return getAttachmentFileSize().length()>0;
    }

    public void setDownloading(boolean downloading) {
        this.downloading  = downloading;
    }

    public boolean isDownloading() {
        return downloading;
    }

    public void setVideoLength(String videoLength) {
        this.videoLength = videoLength;
    }

    public String getVideoLength() {
        try {
            // videoLength is in milliseconds; for example, "125000" becomes 125 s, which prints as
            // "02:05". A value that is not numeric is returned unchanged.
            long durationInSeconds = Long.parseLong(videoLength)/1000;
            long minutes = durationInSeconds/60;
            long seconds = durationInSeconds%60;
            return String.format("%02d",minutes) +":"+String.format("%02d",seconds);
        } catch (Exception e){
            return videoLength;
        }

    }

    /**
     * This returns the same unformatted byte string as getAttachmentFileSize.
     */
    public String getAttachmentRawFileSize() {
        return attachmentFileSize;
    }

    public void setPlaying(boolean playing) {
        this.playing = playing;
    }

    public boolean isPlaying() {
        return playing;
    }

    public int getVideoIcon( ){
        return 0;
    }
}
