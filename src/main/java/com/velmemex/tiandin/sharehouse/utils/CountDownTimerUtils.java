/*
 * Counts down on a TextView used as a resend-code button, blocking clicks while it runs and
 * restoring the resend label and clickability in onFinish. The caller builds it with the view and
 * durations and then calls start().
 */
package com.velmemex.tiandin.sharehouse.utils;

import android.graphics.Color;
import android.os.CountDownTimer;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

/**
 * 自定义类继承CountDownTimer
 */
public class CountDownTimerUtils extends CountDownTimer {
    private TextView mTextView;


    public CountDownTimerUtils(TextView textView, long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
           mTextView = textView;

    }

    @Override
    public void onTick(long millisUntilFinished) {

          mTextView.setClickable(false);
          // Whole seconds are padded to two digits, e.g. 5400 ms gives 5, then "05", so the red
          // span over characters 0 to 2 covers exactly the number.
          String time=millisUntilFinished/1000+"";
          if(time.length()==1){
              time="0"+time;
          }
          mTextView.setText(time+"秒后可重新发送");
          SpannableString spannableString = new SpannableString(mTextView.getText().toString());//获取按钮上的文字
          ForegroundColorSpan span = new ForegroundColorSpan(Color.RED);
        // 前两位（倒计时秒数）变色，start为开始变色的位置，end为结束变色的位置
        spannableString.setSpan(span, 0, 2, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        mTextView.setText(spannableString);


    }

    @Override
    public void onFinish() {
        cancel();
        mTextView.setText("重新获取验证码");
        mTextView.setClickable(true);

    }


}
