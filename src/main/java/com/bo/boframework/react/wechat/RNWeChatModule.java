/*
 * Exposes WeChat login, web-page sharing and payment to JavaScript through the bridge name WeChat.
 * All three methods share a static API handle on MainApplication: whichever runs first creates and
 * registers it with the app id, and later calls reuse it. Each method only builds an SDK request
 * and sends it. login and pay resolve their promises right after sending, not when WeChat answers.
 */
package com.bo.boframework.react.wechat;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tuex.student.MainApplication;
import com.tuex.student.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class RNWeChatModule extends ReactContextBaseJavaModule {
  /**
   * The same id both registers the API handle and fills the appId of every payment request.
   */
  private static final String WX_APP_ID = "YOUR_WECHAT_APP_ID";

  public RNWeChatModule(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @ReactMethod
  public void login(final Promise promise) {
    // Lazy creation runs only while the static handle is null, so it happens once per process
    // across all three methods.
    if (MainApplication.wxApi == null) {
      MainApplication.wxApi = WXAPIFactory.createWXAPI(getCurrentActivity(), WX_APP_ID, true);
      MainApplication.wxApi.registerApp(WX_APP_ID);
    }

    SendAuth.Req req = new SendAuth.Req();
    req.scope = "snsapi_userinfo";
    // The state value is sent unchanged with every login request.
    req.state = "123";
    MainApplication.wxApi.sendReq(req);
    // Resolves with an empty string as soon as the request is handed off. The login outcome is not
    // delivered through this promise.
    promise.resolve("");
  }

  @ReactMethod
  public void share(final ReadableMap data) {
    if (MainApplication.wxApi == null) {
      MainApplication.wxApi = WXAPIFactory.createWXAPI(getCurrentActivity(), WX_APP_ID, true);
      MainApplication.wxApi.registerApp(WX_APP_ID);
    }

    String title = data.getString("title");
    String description = data.getString("description");
    String url = data.getString("url");
    String thumb = null;
    // Scene defaults to 0 when the map has no scene key.
    int scene = 0;

    if (data.hasKey("thumb"))
      thumb = data.getString("thumb");

    if (data.hasKey("scene"))
      scene = data.getInt("scene");

    WXWebpageObject webpageObject = new WXWebpageObject();
    webpageObject.webpageUrl = url;
    WXMediaMessage msg = new WXMediaMessage(webpageObject);
    msg.title = title;
    msg.description = description == null ? "" : description;
    if (thumb != null) {
      Bitmap bitmap = null;
      // Downloads the thumbnail on the calling thread. If the download or decode fails, the
      // message gets no thumbnail at all, not the launcher-icon fallback.
      try (InputStream in = new URL(thumb).openStream()) {
        bitmap = BitmapFactory.decodeStream(in);
      } catch (IOException e) {
        e.printStackTrace();
      }
      if (bitmap != null) {
        // Scales to exactly 100 by 100 pixels regardless of aspect ratio. The full-size bitmap is
        // recycled here, and the scaled one is recycled inside bmpToByteArray.
        Bitmap thumbBmp = Bitmap.createScaledBitmap(bitmap, 100, 100, true);
        bitmap.recycle();
        msg.thumbData = bmpToByteArray(thumbBmp, true);
      }
    } else {
      // Used only when no thumb key was supplied.
      Bitmap bitmap = BitmapFactory.decodeResource(this.getReactApplicationContext().getResources(),
          R.mipmap.ic_launcher);
      msg.setThumbImage(bitmap);
    }

    SendMessageToWX.Req req = new SendMessageToWX.Req();
    // Transaction id is the type followed by the current epoch milliseconds, for example web plus
    // 1000 gives "web1000".
    req.transaction = buildTransaction("web");
    req.message = msg;
    req.scene = scene;
    MainApplication.wxApi.sendReq(req);
  }

  @ReactMethod
  public void pay(final ReadableMap data, final Promise promise) {
    if (MainApplication.wxApi == null) {
      MainApplication.wxApi = WXAPIFactory.createWXAPI(getCurrentActivity(), WX_APP_ID, true);
      MainApplication.wxApi.registerApp(WX_APP_ID);
    }
    PayReq request = new PayReq();
    request.appId = WX_APP_ID;
    // The input must contain a payParams map. Each field is read from it as a string and copied
    // into the request as is.
    request.partnerId = data.getMap("payParams").getString("partnerId");
    request.prepayId = data.getMap("payParams").getString("prepayId");
    request.packageValue = data.getMap("payParams").getString("packageValue");
    request.nonceStr = data.getMap("payParams").getString("nonceStr");
    request.timeStamp = data.getMap("payParams").getString("timeStamp");
    request.sign = data.getMap("payParams").getString("sign");
    MainApplication.wxApi.sendReq(request);
    promise.resolve("");
  }

  private String buildTransaction(final String type) {
    // A null type yields just the millisecond count as text.
    return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
  }

  /**
   * Encodes the bitmap as PNG, which is lossless, so the quality value of 100 has no effect. When
   * recycle is true, the caller must not use the bitmap afterwards.
   */
  private byte[] bmpToByteArray(Bitmap bitmap, boolean recycle) {
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
    if (recycle)
      bitmap.recycle();
    // The bytes are copied out before closing, and a failed close is only printed.
    byte[] result = output.toByteArray();
    try {
      output.close();
    } catch (Exception e) {
      e.printStackTrace();
    }
    return result;
  }

  @Override
  public String getName() {
    return "WeChat";
  }
}
