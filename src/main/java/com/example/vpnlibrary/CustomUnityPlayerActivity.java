/*
 * Keeps the status bar visible over a Unity activity, with a transparent background and the
 * content laid out beneath it. setupStatusBar runs on create and again on every resume, so these
 * window and decor-view settings are put back each time the activity returns to the foreground.
 * All of its steps clear, set or mask fixed flags, so running it repeatedly gives the same result.
 */
package com.example.vpnlibrary;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.unity3d.player.UnityPlayerActivity;

public class CustomUnityPlayerActivity extends UnityPlayerActivity  {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // 设置状态栏颜色和样式
        setupStatusBar();
    }
    
    /**
     * Calls the same setup as onCreate. Repeated calls are harmless because every step only forces
     * the same flags on or off.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // 界面恢复后重新应用状态栏设置
        setupStatusBar();
    }
    
    private void setupStatusBar() {
        Window window = getWindow();
        
        // 清除 FLAG_FULLSCREEN 标志，显示状态栏
        window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        // 清除半透明状态栏，由窗口绘制系统栏背景
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        // A color passed to setStatusBarColor is drawn only when the window draws the system bar
        // backgrounds and translucent status is off. That is why FLAG_TRANSLUCENT_STATUS is
        // cleared just above.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        
        // 设置状态栏颜色（透明）
        window.setStatusBarColor(Color.TRANSPARENT);
        
        // 获取 DecorView 并设置系统 UI 可见性
        View decorView = window.getDecorView();
        // Starts from the current visibility bits, so bits this method does not touch stay as they
        // are. Only the layout bits are added and the fullscreen, hide-navigation and immersive
        // bits are removed.
        int flags = decorView.getSystemUiVisibility();
        
        // 内容布局延伸到状态栏下方
        flags |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        
        // 取消全屏、隐藏导航栏和沉浸模式
        decorView.setSystemUiVisibility(flags & ~View.SYSTEM_UI_FLAG_FULLSCREEN & ~View.SYSTEM_UI_FLAG_HIDE_NAVIGATION  & ~View.SYSTEM_UI_FLAG_IMMERSIVE & ~View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
       
    }
}
