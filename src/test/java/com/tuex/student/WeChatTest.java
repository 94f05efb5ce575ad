/*
 * Checks the requests the WeChat module builds, with MainApplication.wxApi replaced by a proxy
 * that records each request in send order. Tests drive login, share and pay through a started
 * ReactHost, then read the recorded auth scope, the web page message with its thumbnail, and the
 * pay fields.
 */
package com.tuex.student;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.bo.boframework.react.wechat.RNWeChatModule;
import com.facebook.react.bridge.JavaOnlyMap;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/**
 * The WeChat app is not on this machine and the SDK refuses to send without it, so the WeChat
 * side is a recording IWXAPI: the tests read the requests that the module built.
 */
@RunWith(RobolectricTestRunner.class)
public class WeChatTest {
    private final ReactHost host = new ReactHost();
    private final RNWeChatModule weChat = host.module("WeChat");
    /**
     * Filled by the proxy in call order, so index 0 is the first request the module sent.
     */
    private final List<BaseReq> sent = new ArrayList<>();

    @Before
    public void recordWhatIsSentToWeChat() {
        host.start(new Intent());
        // Every call on the proxy casts its first argument to BaseReq, records it and returns the
        // result of add, which is true. It is assigned after start, so it replaces any api that
        // start put in place.
        MainApplication.wxApi = (IWXAPI) Proxy.newProxyInstance(IWXAPI.class.getClassLoader(),
                new Class<?>[]{IWXAPI.class}, (proxy, method, args) -> sent.add((BaseReq) args[0]));
    }

    @Test
    public void loginAsksForTheUsersInfo() {
        weChat.login(host.promise());
        assertEquals("snsapi_userinfo", ((SendAuth.Req) sent.get(0)).scope);
    }

    @Test
    public void shareSendsTheWebPageWithTheThumbOrTheAppIcon() throws Exception {
        // The server closes when this block ends, so the thumb must be downloaded within share
        // itself.
        try (LocalServer server = new LocalServer(ImageTest.png())) {
            weChat.share(JavaOnlyMap.of("title", "T", "description", "D", "url", "https://a.example/x",
                    "thumb", server.url("/thumb.png"), "scene", 1));
        }
        // This call has no description, thumb or scene, so the expectations below are an empty
        // description, scene 0 and a thumb 48 pixels wide.
        weChat.share(JavaOnlyMap.of("title", "T2", "url", "https://a.example/y"));

        SendMessageToWX.Req withThumb = (SendMessageToWX.Req) sent.get(0);
        assertEquals(1, withThumb.scene);
        assertEquals("D", withThumb.message.description);
        assertEquals("https://a.example/x", ((WXWebpageObject) withThumb.message.mediaObject).webpageUrl);
        assertEquals(100, thumb(withThumb).getWidth());
        SendMessageToWX.Req withIcon = (SendMessageToWX.Req) sent.get(1);
        assertEquals("T2", withIcon.message.title);
        assertEquals("", withIcon.message.description);
        assertEquals(0, withIcon.scene);
        assertEquals(48, thumb(withIcon).getWidth());
    }

    @Test
    public void paySendsThePayParamsAndResolvesAtOnce() throws Exception {
        weChat.pay(JavaOnlyMap.of("payParams", JavaOnlyMap.of("partnerId", "p", "prepayId", "pp",
                "packageValue", "Sign=WXPay", "nonceStr", "n", "timeStamp", "1", "sign", "s")), host.promise());
        // The promise already holds an empty string, before WeChat has replied.
        assertEquals("", host.answer());
        PayReq pay = (PayReq) sent.get(0);
        // Joining the six fields compares them all in one assertion, in the order they were
        // passed.
        assertEquals("p pp Sign=WXPay n 1 s", String.join(" ",
                pay.partnerId, pay.prepayId, pay.packageValue, pay.nonceStr, pay.timeStamp, pay.sign));
    }

    private static Bitmap thumb(SendMessageToWX.Req req) {
        // Decodes thumbData back into a Bitmap so the tests can tell which image was attached by
        // its width.
        return BitmapFactory.decodeByteArray(req.message.thumbData, 0, req.message.thumbData.length);
    }
}
