/*
 * Hosts a single-page web app in a locked-down WebView and exposes a JavaScript bridge for native
 * services: file import and export, a backup folder, code photos, the clipboard, update checks,
 * reminders, device unlock and account calls. Every page request is served from a whitelist of
 * bundled assets under a fixed virtual https origin. Bridge calls carry an id, run their work on
 * the UI thread or on one of two single-thread executors, and answer through result, which pushes
 * JSON back to window.reserveNativeChunk. Picker flows share requestId, picker, importKind,
 * exportBytes and photoUri, which finishRequest resets, so only one picker runs at a time.
 * Screen-off, pause and long absence bump lockEpoch and call window.reserveNativeLock.
 */
package studio.renmelio.reserve369;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PersistableBundle;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.AtomicFile;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public final class MainActivity extends Activity {
  /**
   * Request codes passed to startActivityForResult and matched again in onActivityResult; 369 is
   * used separately for the notification permission.
   */
  private static final int OPEN = 201, SAVE = 202, FOLDER = 203, PHOTO_CAPTURE = 204, PHOTO_OPEN = 205;
  /**
   * requestId and importKind describe the one picker request in flight; finishRequest clears them.
   */
  private FrameLayout root; private WebView web; private View privacyCover; private String requestId, importKind;
  private BackupFolder backupFolder; private DeviceUnlock deviceUnlock;
  /**
   * reminderRequest holds the id waiting on the notification permission dialog, lockEpoch counts
   * locks so stale lock-sensitive results can be detected, and photoUri is the camera output
   * target.
   */
  private String reminderRequest = null; private int lockEpoch = 0; private Uri photoUri;
  /**
   * On screen off, any device-unlock prompt is cancelled before locking; registered in onCreate
   * and unregistered in onDestroy.
   */
  private final BroadcastReceiver screenLock = new BroadcastReceiver() {
    @Override public void onReceive(Context context, Intent intent) {
      if (deviceUnlock != null) deviceUnlock.cancel(null);
      lockNative();
    }
  };
  private final Handler main = new Handler(Looper.getMainLooper());
  /**
   * io serialises file, folder and photo work so two operations never touch storage at once;
   * onDestroy lets its queue drain with shutdown.
   */
  private final ExecutorService io = Executors.newSingleThreadExecutor();
  /**
   * updateIO carries update checks and account requests, so an account call queues behind a
   * running update check; onDestroy interrupts it with shutdownNow.
   */
  private final ExecutorService updateIO = Executors.newSingleThreadExecutor();
  /**
   * Lets one update check run at a time; a second call while one is running is answered with
   * updateOffline at once.
   */
  private final AtomicBoolean checkingUpdate = new AtomicBoolean(false);
  /**
   * Written on the updateIO thread and read on the bridge thread, hence volatile; a found update
   * stays openable for 900,000 ms (15 minutes).
   */
  private volatile String updateFilename = null; private volatile long updateCheckedAt = 0;
  /**
   * picker is true while a picker or camera activity is in front, which stops onPause from
   * locking; pausedAt is wall-clock time for the two-minute relock test; exportBytes holds the
   * save payload until finishRequest zeroes it.
   */
  private boolean picker=false; private long pausedAt=0; private byte[] exportBytes;
  /**
   * Result deliveries produced while the activity is not resumed wait here until onResume posts
   * them.
   */
  private boolean destroyed=false, resumed=false; private final ArrayList<Runnable> afterResume=new ArrayList<>();
  private static final String ORIGIN = "https://appassets.androidplatform.net", BRIDGE = "ReserveAndroid";
  /**
   * 8 MiB, 8,388,608 bytes, caps import reads, export text and the pending-import file.
   */
  private static final int MAX = 8 * 1024 * 1024;
  /**
   * Paths relative to /assets/ that serve may return from the APK's www/ folder; a new web file
   * that is not added here is answered with 403.
   */
  private final Set<String> assets = new HashSet<>(Arrays.asList("code-scanner.js","scan-codes.js","ocr/NOTICE.txt","ocr/core/LICENSE","ocr/core/tesseract-core-lstm.wasm.js","ocr/core/tesseract-core-relaxedsimd-lstm.wasm.js","ocr/core/tesseract-core-simd-lstm.wasm.js","ocr/lang/eng.traineddata.gz","ocr/tesseract/LICENSE.md","ocr/tesseract/tesseract.min.js","ocr/tesseract/tesseract.min.js.LICENSE.txt","ocr/tesseract/worker.min.js","ocr/tesseract/worker.min.js.LICENSE.txt","pricing.js",
"all-locales.js","language-picker.js","language-picker.css","index.html","brand-intro.js","brand-intro.css","app.js","updates.js","update-locales.js","auth-locales.js","pro.js","pro-locales.js","sync.js","vault.js","storage.js","i18n.js","locales.js","platform.js","style.css","icon.svg","icon-192.png","icon-512.png","manifest.webmanifest"));

  /**
   * FLAG_SECURE keeps the window out of screenshots and the recents thumbnail; all colours start
   * on the light background that applyTheme uses for "light".
   */
  @Override @SuppressLint({"SetJavaScriptEnabled","AddJavascriptInterface"}) public void onCreate(Bundle b) {
    super.onCreate(b); PhotoProvider.clear(this); getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    getWindow().setStatusBarColor(Color.rgb(234,243,250)); getWindow().setNavigationBarColor(Color.rgb(234,243,250));
    root=new FrameLayout(this); root.setBackgroundColor(Color.rgb(234,243,250));
    // Padding the root by the system window insets keeps the page clear of the status and
    // navigation bars; the insets are returned unconsumed.
    root.setOnApplyWindowInsetsListener((v,i)->{
      v.setPadding(i.getSystemWindowInsetLeft(), i.getSystemWindowInsetTop(),
                   i.getSystemWindowInsetRight(), i.getSystemWindowInsetBottom());
      return i;
    });
    // The WebView gets no file or content access, no mixed content, no popups, no geolocation, no
    // saved form data and no cookies; debugging is switched off.
    web=new WebView(this); web.setBackgroundColor(Color.rgb(234,243,250)); WebView.setWebContentsDebuggingEnabled(false);
    WebSettings s=web.getSettings(); s.setJavaScriptEnabled(true); s.setDomStorageEnabled(true); s.setAllowFileAccess(false);
    s.setAllowContentAccess(false); s.setAllowFileAccessFromFileURLs(false); s.setAllowUniversalAccessFromFileURLs(false);
    s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW); s.setJavaScriptCanOpenWindowsAutomatically(false); s.setSupportMultipleWindows(false); s.setGeolocationEnabled(false); s.setSaveFormData(false); CookieManager.getInstance().setAcceptCookie(false);
    s.setSafeBrowsingEnabled(true);
    backupFolder = new BackupFolder(this);
    // DeviceUnlock answers through result with lockSafe set, and its supplier reports whether the
    // activity is in front, alive and free of an open picker.
    deviceUnlock = new DeviceUnlock(this,(id,payload)->result(id,payload,true),()->resumed&&!destroyed&&!picker);
    registerReceiver(screenLock, new IntentFilter(Intent.ACTION_SCREEN_OFF));
    // Navigation is blocked unless allowed accepts the URL, every request is answered locally by
    // serve, SSL errors are cancelled, and a renderer crash shows a failure text; returning true
    // there keeps the app process alive.
    web.addJavascriptInterface(new Bridge(), BRIDGE); web.setWebViewClient(new WebViewClient(){
      @Override public boolean shouldOverrideUrlLoading(WebView w, WebResourceRequest r){return !allowed(r.getUrl());}
      @SuppressWarnings("deprecation") @Override public boolean shouldOverrideUrlLoading(WebView w,String u){return !allowed(Uri.parse(u));}
      @Override public WebResourceResponse shouldInterceptRequest(WebView w, WebResourceRequest r){return serve(r.getUrl(),r.getMethod());}
      @SuppressWarnings("deprecation") @Override public WebResourceResponse shouldInterceptRequest(WebView w,String u){return serve(Uri.parse(u),"GET");}
      @Override public void onReceivedSslError(WebView w,SslErrorHandler h,SslError e){h.cancel();}
      @Override public boolean onRenderProcessGone(WebView w,RenderProcessGoneDetail d){showFailure();return true;}
    });
    // Web permission requests such as camera or microphone are denied, and the HTML file chooser
    // is answered with null at once; files go through the bridge instead.
    web.setWebChromeClient(new WebChromeClient(){
      @Override public void onPermissionRequest(PermissionRequest r){r.deny();}
      @Override public boolean onShowFileChooser(WebView w, ValueCallback<Uri[]> c, FileChooserParams p){c.onReceiveValue(null);return true;}
    });
    // privacyCover sits above the WebView at full size; onPause shows it and onResume hides it.
    root.addView(web,new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT)); privacyCover=new View(this); privacyCover.setBackgroundColor(Color.rgb(234,243,250)); privacyCover.setVisibility(View.GONE);
    // The page is loaded only after both clients are set, so even the first request goes through
    // serve.
    root.addView(privacyCover,new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT)); setContentView(root); applyTheme("light"); web.loadUrl(ORIGIN+"/assets/index.html");
  }
  private void applyTheme(String t){boolean l="light".equals(t);int bg=Color.rgb(l?234:9,l?243:19,l?250:33);root.setBackgroundColor(bg);web.setBackgroundColor(bg);privacyCover.setBackgroundColor(bg);getWindow().setStatusBarColor(bg);getWindow().setNavigationBarColor(bg);getWindow().getDecorView().setSystemUiVisibility(l?View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR|View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR:0);} private boolean allowed(Uri u){return "https".equals(u.getScheme())&&ORIGIN.substring(8).equals(u.getHost())&&u.getPort()==-1&&u.getUserInfo()==null&&u.getPath()!=null&&u.getPath().startsWith("/assets/")&&assets.contains(u.getPath().substring(8));}
  // Only whitelisted bundled assets are served; everything else is refused.
  private WebResourceResponse serve(Uri u,String method){
    // Non-GET methods and anything allowed rejects get an empty 403.
    if(!"GET".equals(method)||!allowed(u)) return new WebResourceResponse("text/plain","UTF-8",403,"Forbidden",Collections.emptyMap(),new ByteArrayInputStream(new byte[0]));
    // substring(8) strips "/assets/". The MIME type follows the extension; the .gz language data
    // is sent as raw octets, and names with no listed extension, such as LICENSE, fall back to
    // text/plain.
    String p=u.getPath().substring(8); String type=p.endsWith(".html")?"text/html":p.endsWith(".js")?"text/javascript":p.endsWith(".css")?"text/css":p.endsWith(".svg")?"image/svg+xml":p.endsWith(".png")?"image/png":p.endsWith(".gz")?"application/octet-stream":p.endsWith(".webmanifest")?"application/manifest+json":"text/plain";
    // Responses are not cached, forbid MIME sniffing and carry a same-origin CSP that still allows
    // wasm compilation for the OCR core; a listed path missing from the APK yields 404.
    try{Map<String,String>h=new java.util.HashMap<>();h.put("Cache-Control","no-store");h.put("X-Content-Type-Options","nosniff");h.put("Content-Security-Policy","default-src 'self'; script-src 'self' 'wasm-unsafe-eval'; worker-src 'self'; style-src 'self'; img-src 'self' data: blob:; media-src 'self' blob:; connect-src 'self'; object-src 'none'; base-uri 'none'; form-action 'none'; frame-src 'none'");return new WebResourceResponse(type,"UTF-8",200,"OK",h,getAssets().open("www/"+p));}catch(IOException e){return new WebResourceResponse("text/plain","UTF-8",404,"Not Found",Collections.emptyMap(),new ByteArrayInputStream(new byte[0]));}
  }
  /**
   * Every branch for the request codes used here ends in finishRequest, so picker state is reset
   * even on cancel or failure.
   */
  @Override protected void onActivityResult(int code,int result,Intent data){
    super.onActivityResult(code,result,data);
    if(code==PHOTO_CAPTURE||code==PHOTO_OPEN){
      // The camera returns no data URI; the image is at the photoUri handed to it.
      Uri uri=code==PHOTO_CAPTURE?photoUri:(data==null?null:data.getData());
      if(result!=Activity.RESULT_OK||uri==null){finishRequest(object("cancelled",true));return;}
      // Decoding runs on io, and OutOfMemoryError is caught too, so an oversized image becomes
      // scanImageError rather than a crash.
      io.execute(()->{JSONObject r;try{r=CodePhoto.read(this,uri);}catch(Exception|OutOfMemoryError e){r=error("scanImageError");}JSONObject finalResult=r;runOnUiThread(()->finishRequest(finalResult));});return;
    }
    if(code==FOLDER){
      if(result!=Activity.RESULT_OK||data==null){finishRequest(object("cancelled",true));return;}
      // The returned tree is connected first, then a status command supplies the reply to the
      // page.
      io.execute(()->{try{backupFolder.connect(data);JSONObject r=backupFolder.command("status","","");runOnUiThread(()->finishRequest(r));}catch(Exception e){runOnUiThread(()->finishRequest(error("FOLDER")));}});return;
    }
    // Other request codes are not ours and are ignored.
    if(code!=OPEN&&code!=SAVE){return;}
    if(result!=Activity.RESULT_OK||data==null||data.getData()==null){finishRequest(object("cancelled",true));return;}
    // importKind and exportBytes are copied into locals because finishRequest may clear the fields
    // before the background task runs; only content: URIs are accepted.
    Uri uri=data.getData(); String k=importKind; byte[] bytes=exportBytes; if(!"content".equals(uri.getScheme())){finishRequest(error("FORMAT"));return;}
    // On save, mode "wt" truncates an existing file so a shorter export leaves no old tail. On
    // open, txt is capped at 150,000 bytes and backup at MAX, and raw bytes are zeroed after
    // decoding. A missing name becomes the default, and long names are cut to 200 chars. A backup
    // must be JSON with the expected format tag and version 1, then is written atomically to
    // pending-import.json (failWrite discards partial output) for getPending. SizeException is
    // caught before the general handler, so it maps to FILE_SIZE rather than STORAGE.
    io.execute(()->{ try{ if(code==SAVE){ if(bytes==null) throw new IOException(); try(OutputStream os=getContentResolver().openOutputStream(uri,"wt")){ if(os==null) throw new IOException(); os.write(bytes); os.flush(); } runOnUiThread(()->finishRequest(object("saved",true))); return;} int max="txt".equals(k)?150_000:MAX; byte[] raw; try(InputStream is=getContentResolver().openInputStream(uri)){ if(is==null) throw new IOException(); raw=readLimited(is,max);} String text=new String(raw,StandardCharsets.UTF_8); Arrays.fill(raw,(byte)0); String name="backup.reserve369"; try(Cursor c=getContentResolver().query(uri,new String[]{android.provider.OpenableColumns.DISPLAY_NAME},null,null,null)){if(c!=null&&c.moveToFirst())name=c.getString(0);} if(name==null)name="backup.reserve369"; if(name.length()>200)name=name.substring(0,200); JSONObject named=new JSONObject().put("name",name).put("text",text); if("backup".equals(k)){ JSONObject probe=new JSONObject(text); if(!"RESERVE369".equals(probe.optString("format"))||probe.optInt("version")!=1)throw new JSONException("format"); AtomicFile pending=new AtomicFile(new File(getFilesDir(),"pending-import.json")); FileOutputStream pos=null; try{pos=pending.startWrite();pos.write(named.toString().getBytes(StandardCharsets.UTF_8));pending.finishWrite(pos);}catch(Exception e){if(pos!=null)pending.failWrite(pos);throw e;} } runOnUiThread(()->finishRequest(named)); }catch(SizeException e){runOnUiThread(()->finishRequest(error("FILE_SIZE")));}catch(JSONException e){runOnUiThread(()->finishRequest(error("FORMAT")));}catch(Exception e){runOnUiThread(()->finishRequest(error("STORAGE")));}});
  }
  /**
   * Only request 369 from setReminders is handled; empty grants, as from a dismissed dialog, count
   * as denied. The result overwrites the saved "enabled" flag, reschedules, and answers the
   * waiting id.
   */
  @Override public void onRequestPermissionsResult(int code,String[] permissions,int[] grants){super.onRequestPermissionsResult(code,permissions,grants);if(code!=369)return;boolean granted=grants.length>0&&grants[0]==PackageManager.PERMISSION_GRANTED;getSharedPreferences("reminders",MODE_PRIVATE).edit().putBoolean("enabled",granted).apply();ReminderJob.schedule(this,granted);result(reminderRequest,object("enabled",granted));reminderRequest=null;}
  /**
   * readLimited reads in 8 KiB chunks and throws as soon as the total would pass maxBytes; with
   * 150,000, eighteen chunks give 147,456 bytes and a nineteenth full chunk would reach 155,648,
   * so it throws, while exactly maxBytes is accepted. SizeException is its own type so callers can
   * tell size from I/O failure.
   */
  private static final class SizeException extends IOException {} static byte[] readLimited(InputStream input,int maxBytes) throws IOException { ByteArrayOutputStream output=new ByteArrayOutputStream(); byte[] chunk=new byte[8192]; int read; while((read=input.read(chunk))!=-1){ if(output.size()+read>maxBytes) throw new SizeException(); output.write(chunk,0,read); } return output.toByteArray(); }
  /**
   * object builds a one-key JSON object; if put throws, the exception is swallowed and an empty
   * object is returned.
   */
  private JSONObject error(String c){return object("error",c);} static JSONObject object(String k,Object v){JSONObject o=new JSONObject();try{o.put(k,v);}catch(JSONException ignore){}return o;}
  /**
   * Revokes the URI grants given to the camera app and resets PhotoProvider state.
   */
  private void clearPhoto(){if(photoUri!=null){revokeUriPermission(photoUri,Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION);photoUri=null;}PhotoProvider.clear(this);}
  /**
   * All picker state is cleared before the answer is sent, so a new picker can start at once; the
   * export buffer is zeroed. Each shown path reaches this on the UI thread. result ignores a null
   * id, serialises the payload immediately and captures lockEpoch with a 110,000 ms deadline.
   */
  private void finishRequest(JSONObject r){ clearPhoto(); String id=requestId; requestId=null; picker=false; importKind=null; if(exportBytes!=null){Arrays.fill(exportBytes,(byte)0);exportBytes=null;} result(id,r); }
  // Results go to the page in 32K chunks; lock-sensitive results are voided after a lock or once they are stale.
  private void result(String id,JSONObject p){result(id,p,false);} private void result(String id,JSONObject p,boolean lockSafe){ if(id==null)return; String json=p.toString(); final int epoch=lockEpoch; final long deadline=SystemClock.elapsedRealtime()+110_000L; runOnUiThread(()->{ if(destroyed||web==null)return; Runnable send=()->{ if(destroyed||web==null)return; String payload=json; if(lockSafe&&(epoch!=lockEpoch||SystemClock.elapsedRealtime()>deadline))payload=error("AUTH_CANCELLED").toString(); for(int offset=0;offset<payload.length();){int next=Math.min(payload.length(),offset+32768);boolean last=next==payload.length();String script="window.reserveNativeChunk&&window.reserveNativeChunk("+JSONObject.quote(id)+","+JSONObject.quote(payload.substring(offset,next))+","+last+");";web.evaluateJavascript(script,null);offset=next;}}; if(resumed)main.postDelayed(send,50); else afterResume.add(send); }); }
  /**
   * Incrementing lockEpoch voids every lock-safe result still in flight: when its send runs it
   * substitutes AUTH_CANCELLED. Sends split the payload into 32,768-char pieces; a 70,000-char
   * payload becomes calls of 32,768, 32,768 and 4,464 chars, with last=true only on the third.
   * showFailure replaces the whole view tree because the WebView is unusable after its renderer is
   * gone.
   */
  private void lockNative(){lockEpoch++;clearPhoto();if(web!=null)web.evaluateJavascript("window.reserveNativeLock&&window.reserveNativeLock()",null);} private void showFailure(){runOnUiThread(()->{TextView t=new TextView(this);t.setText("RESERVE369\nAndroid System WebView needs to restart.\nClose and reopen the app.");t.setTextColor(Color.rgb(24,52,73));t.setBackgroundColor(Color.rgb(234,243,250));t.setPadding(32,80,32,32);root.removeAllViews();root.setBackgroundColor(Color.rgb(234,243,250));root.addView(t);});}
  /**
   * Locking is skipped while a picker or unlock prompt is active, since those flows pause the
   * activity themselves; the cover is shown regardless.
   */
  @Override protected void onPause(){resumed=false;pausedAt=System.currentTimeMillis();if(privacyCover!=null)privacyCover.setVisibility(View.VISIBLE);if(web!=null&&!picker&&(deviceUnlock==null||!deviceUnlock.isActive()))lockNative();super.onPause();}
  /**
   * An absence of 120,000 ms or more relocks even if a picker was open; paused at T and resumed at
   * T+130 s locks. Queued sends are posted 50 ms later, matching the delay used while resumed.
   */
  @Override protected void onResume(){super.onResume();resumed=true;if(pausedAt>0&&System.currentTimeMillis()-pausedAt>=120000){deviceUnlock.cancel(null);lockNative();}if(privacyCover!=null)privacyCover.setVisibility(View.GONE);for(Runnable r:afterResume)main.postDelayed(r,50);afterResume.clear();}
  /**
   * Back is forwarded to the page as an event instead of finishing. On destroy, the destroyed flag
   * turns any pending send into a no-op, the interface is removed and the WebView destroyed.
   */
  @Override public void onBackPressed(){if(web!=null)web.evaluateJavascript("window.dispatchEvent(new Event('reserve-native-back'))",null);} @Override protected void onDestroy(){destroyed=true;clearPhoto();if(deviceUnlock!=null)deviceUnlock.close();try{unregisterReceiver(screenLock);}catch(Exception ignored){}afterResume.clear();if(exportBytes!=null)Arrays.fill(exportBytes,(byte)0);io.shutdown();updateIO.shutdownNow();if(web!=null){web.removeJavascriptInterface(BRIDGE);web.destroy();web=null;}super.onDestroy();}
  /**
   * Bridge methods run off the UI thread, so shared state is only touched inside runOnUiThread. A
   * second picker while one is open gets "working". beginExport checks the char length first, then
   * the UTF-8 byte length, which can be larger; text/plain is allowed only for the recovery-key
   * name up to 16,384 bytes, JSON must carry the format tag and version 1, and rejected buffers
   * are zeroed. copyText marks the clip sensitive and clears it after 30 s only if it still holds
   * exactly that text. folderCommand runs on io, after any pending file work.
   */
  private final class Bridge { @JavascriptInterface public void chooseFile(String id,String kind){if(id==null||id.length()>64||(!"backup".equals(kind)&&!"txt".equals(kind))){result(id,error("FORMAT"));return;}runOnUiThread(()->{if(picker){result(id,error("working"));return;}requestId=id;importKind=kind;picker=true;Intent i=new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*");i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE,false);try{startActivityForResult(i,OPEN);}catch(Exception e){finishRequest(error("STORAGE"));}});} @JavascriptInterface public void beginExport(String id,String filename,String mime,String text){if(id==null||id.length()>64||text==null||text.length()>MAX){result(id,error("FILE_SIZE"));return;}final byte[] bytes=text.getBytes(StandardCharsets.UTF_8);if(bytes.length>MAX){result(id,error("FILE_SIZE"));return;}if(!filename.matches("RESERVE369[-A-Za-z0-9.]{1,90}")||!("application/json".equals(mime)||"text/plain".equals(mime))||("text/plain".equals(mime)&&(!"RESERVE369-Recovery-Key.txt".equals(filename)||bytes.length>16384))){Arrays.fill(bytes,(byte)0);result(id,error("FORMAT"));return;}if("application/json".equals(mime))try{JSONObject probe=new JSONObject(text);if(!"RESERVE369".equals(probe.optString("format"))||probe.optInt("version")!=1)throw new JSONException("format");}catch(JSONException e){Arrays.fill(bytes,(byte)0);result(id,error("FORMAT"));return;}runOnUiThread(()->{if(picker){Arrays.fill(bytes,(byte)0);result(id,error("working"));return;}requestId=id;exportBytes=bytes;picker=true;Intent i=new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType(mime).putExtra(Intent.EXTRA_TITLE,filename);try{startActivityForResult(i,SAVE);}catch(Exception e){finishRequest(error("STORAGE"));}});} @JavascriptInterface public void copyText(String value){if(value==null||value.length()>200)return;runOnUiThread(()->{ClipboardManager cm=(ClipboardManager)getSystemService(CLIPBOARD_SERVICE);ClipData clip=ClipData.newPlainText("RESERVE369",value);PersistableBundle bundle=new PersistableBundle();bundle.putBoolean(ClipDescription.EXTRA_IS_SENSITIVE,true);clip.getDescription().setExtras(bundle);cm.setPrimaryClip(clip);main.postDelayed(()->{try{ClipData current=cm.getPrimaryClip();if(current!=null&&current.getItemCount()==1&&value.contentEquals(current.getItemAt(0).getText())){if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.P)cm.clearPrimaryClip();else cm.setPrimaryClip(ClipData.newPlainText("","")); }}catch(Exception ignored){}},30_000);});} @JavascriptInterface public void chooseBackupFolder(String id){if(id==null||!id.matches("[A-Za-z0-9-]{1,64}"))return;runOnUiThread(()->{if(picker||deviceUnlock.isActive()){result(id,error("working"));return;}requestId=id;picker=true;try{startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION|Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION|Intent.FLAG_GRANT_PREFIX_URI_PERMISSION),FOLDER);}catch(Exception e){finishRequest(error("FOLDER"));}});} @JavascriptInterface public void folderCommand(String id,String action,String filename,String text){if(id==null||!id.matches("[A-Za-z0-9-]{1,64}"))return;io.execute(()->{try{result(id,backupFolder.command(action,filename,text));}catch(Exception e){result(id,error("FOLDER"));}});}
  /**
   * A photo can't be requested unless resumed. For the camera, the write grant is passed both as
   * flags and as ClipData carrying photoUri, so the capture app can write the file.
   */
  @JavascriptInterface public void chooseCodePhoto(String id,boolean camera){if(id==null||!id.matches("[A-Za-z0-9-]{1,64}"))return;runOnUiThread(()->{if(picker||deviceUnlock.isActive()||!resumed){result(id,error("working"));return;}requestId=id;picker=true;try{if(camera){photoUri=PhotoProvider.create(MainActivity.this);Intent capture=new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT,photoUri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION);capture.setClipData(ClipData.newRawUri("Code photo",photoUri));startActivityForResult(capture,PHOTO_CAPTURE);}else startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("image/*").putExtra(Intent.EXTRA_ALLOW_MULTIPLE,false),PHOTO_OPEN);}catch(Exception e){finishRequest(error(camera?"scanCameraError":"scanImageError"));}});}
  /**
   * getPending allows MAX+2048 bytes, room for up to MAX of text plus the name and JSON wrapper
   * that onActivityResult adds; it returns "" when the file is absent or unreadable.
   */
  @JavascriptInterface public void setTheme(String t){if(!"light".equals(t)&&!"dark".equals(t))return;runOnUiThread(()->{if(!destroyed)applyTheme(t);});} @JavascriptInterface public void closeApp(){runOnUiThread(()->finish());} @JavascriptInterface public String getPending(){try{File f=new File(getFilesDir(),"pending-import.json");if(!f.isFile())return "";try(InputStream is=new FileInputStream(f)){return new String(readLimited(is,MAX+2048),StandardCharsets.UTF_8);}}catch(Exception e){return "";}}
  /**
   * Deletes the saved backup so getPending returns "" afterwards.
   */
  @JavascriptInterface public void clearPending(){new File(getFilesDir(),"pending-import.json").delete();}
  // Fetches the release manifest; a newer compatible build is remembered for a limited time.
  @JavascriptInterface public void checkForUpdate(String id){if(id==null||!id.matches("[A-Za-z0-9-]{1,64}"))return;if(!checkingUpdate.compareAndSet(false,true)){result(id,error("updateOffline"));return;}updateFilename=null;updateCheckedAt=0;updateIO.execute(()->{HttpsURLConnection c=null;try{c=(HttpsURLConnection)new URL("https://vendor.example/reserve369/release.json").openConnection();c.setInstanceFollowRedirects(false);c.setUseCaches(false);c.setConnectTimeout(7000);c.setReadTimeout(7000);c.setRequestMethod("GET");c.setRequestProperty("Accept","application/json");c.setRequestProperty("Cache-Control","no-cache");c.setRequestProperty("User-Agent","RESERVE369-Update");if(c.getResponseCode()!=200)throw new IOException();String type=c.getContentType();if(type==null||!type.toLowerCase(java.util.Locale.ROOT).startsWith("application/json"))throw new JSONException("type");ByteArrayOutputStream out=new ByteArrayOutputStream();byte[]chunk=new byte[4096];int read;long deadline=SystemClock.elapsedRealtime()+15000;try(InputStream in=c.getInputStream()){while((read=in.read(chunk))!=-1){if(out.size()+read>16384||SystemClock.elapsedRealtime()>deadline)throw new IOException();out.write(chunk,0,read);}}JSONObject r=new JSONObject(new String(out.toByteArray(),StandardCharsets.UTF_8));String version=r.getString("version"),filename=r.getString("filename");int code=r.getInt("versionCode"),minSdk=r.getInt("minSdk");long bytes=r.getLong("bytes");if(!getPackageName().equals(r.getString("appId"))||!version.matches("[0-9]{1,4}\\.[0-9]{1,4}\\.[0-9]{1,4}")||!filename.equals("RESERVE369-"+version+".apk")||code<1||minSdk<26||minSdk>100||bytes<1000||bytes>104_857_600||!r.getString("sha256").matches("[a-f0-9]{64}"))throw new JSONException("release");int installed=getPackageManager().getPackageInfo(getPackageName(),0).versionCode;if(code>installed&&minSdk<=Build.VERSION.SDK_INT){updateFilename=filename;updateCheckedAt=SystemClock.elapsedRealtime();}result(id,new JSONObject().put("release",r).put("installedCode",installed).put("sdk",Build.VERSION.SDK_INT));}catch(JSONException e){result(id,error("updateInvalid"));}catch(Exception e){result(id,error("updateOffline"));}finally{if(c!=null)c.disconnect();checkingUpdate.set(false);}});}
  /**
   * Works only with a filename stored by checkForUpdate within the last 15 minutes. That check
   * clears the stored values at start, reads at most 16,384 bytes within 15 s without following
   * redirects, and requires the package id, an x.y.z version, a filename built from it, 1,000 to
   * 104,857,600 bytes, a 64-hex sha256 and minSdk 26 to 100. It keeps the filename only when
   * versionCode exceeds the installed one and minSdk fits the device.
   */
  @JavascriptInterface public void openUpdateDownload(String id){if(id==null||!id.matches("[A-Za-z0-9-]{1,64}"))return;final String filename=updateFilename;if(filename==null||SystemClock.elapsedRealtime()-updateCheckedAt>900000){result(id,error("updateInvalid"));return;}runOnUiThread(()->{if(destroyed)return;try{startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("https://vendor.example/reserve369/"+filename)).addCategory(Intent.CATEGORY_BROWSABLE));result(id,object("opened",true));}catch(Exception e){result(id,error("updateBrowserFailed"));}});}
  /**
   * Enrolment passes the password and key with the enroll flag set, and unlocking passes the wrap
   * instead of a password. Before opening security settings, any prompt is cancelled and the app
   * locks, since the user is leaving it.
   */
  @JavascriptInterface public String getDeviceUnlockStatus(String id){return deviceUnlock.status(id);} @JavascriptInterface public void enrollDeviceUnlock(String id,String password,String accountId,String key,String date){runOnUiThread(()->deviceUnlock.start(id,accountId,date,password,key,true));} @JavascriptInterface public void unlockDeviceVault(String id,String accountId,String date,String wrap){runOnUiThread(()->deviceUnlock.start(id,accountId,date,null,wrap,false));} @JavascriptInterface public void removeDeviceUnlock(String id,String accountId,String date){runOnUiThread(()->deviceUnlock.remove(id,accountId,date));} @JavascriptInterface public void cancelDeviceUnlock(String id){runOnUiThread(()->deviceUnlock.cancel(id));} @JavascriptInterface public void openSecuritySettings(){runOnUiThread(()->{deviceUnlock.cancel(null);lockNative();try{startActivity(new Intent(Settings.ACTION_SECURITY_SETTINGS));}catch(Exception ignored){}});}
  /**
   * Invalid input is dropped without a reply. Preferences are saved before the permission
   * decision, and backupDays is truncated to whole days, so 7.9 stores 7. On Android 13+ without
   * notification permission, a dialog is shown only if request is set and no other request is
   * waiting; otherwise the page hears enabled=false.
   */
  @JavascriptInterface public void setReminders(String id,boolean enabled,boolean low,double backupDays,String fallbackLang,boolean request){ if(id==null||!id.matches("[A-Za-z0-9-]{1,64}")||fallbackLang==null||!fallbackLang.matches("ru|en|de|fr|es|he|pt|it|pl|uk|tr|zh|ja|ko|hi|id|vi|th")||!Double.isFinite(backupDays)||backupDays<0)return; getSharedPreferences("reminders",MODE_PRIVATE).edit().putBoolean("enabled",enabled).putBoolean("low",low).putLong("backup",(long)backupDays).putString("lang",fallbackLang).apply(); runOnUiThread(()->{ if(enabled&&Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU&&checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)!=PackageManager.PERMISSION_GRANTED){ if(request&&reminderRequest==null){reminderRequest=id;requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS},369);}else result(id,object("enabled",false)); }else{ ReminderJob.schedule(MainActivity.this,enabled); result(id,object("enabled",enabled)); }}); }
  /**
   * Ids here are 16 to 80 chars and may contain underscores, unlike other bridge ids. The app
   * locks before handing the URL to the browser.
   */
  @JavascriptInterface public void openAccountPortal(String id,String lang,String currency){ if(id==null||!id.matches("[A-Za-z0-9_-]{16,80}")||lang==null||!lang.matches("ru|en|de|fr|es|he|pt|it|pl|uk|tr|zh|ja|ko|hi|id|vi|th")||currency==null||!currency.matches("USD|EUR|ILS"))return; runOnUiThread(()->{lockNative(); try{startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("https://vendor.example/products/account?product=reserve369&device="+id+"&lang="+lang+"&currency="+currency)).addCategory(Intent.CATEGORY_BROWSABLE));}catch(Exception ignored){}}); }
  /**
   * Account calls share updateIO with update checks, so they run one at a time; any failure is
   * reported as "unavailable".
   */
  @JavascriptInterface public void accountRequest(String id,String action,String body,String bearer){ if(id==null||!id.matches("[A-Za-z0-9-]{1,64}"))return; updateIO.execute(()->{try{result(id,AccountAPI.request(action,body,bearer));}catch(Exception e){result(id,error("unavailable"));}}); }
}
}
