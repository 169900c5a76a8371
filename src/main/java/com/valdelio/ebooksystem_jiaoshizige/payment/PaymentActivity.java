/*
 * Shows a fixed order string and, when the pay button is pressed, hands it to PayTask on a new
 * thread, then writes a success or not-finished message back on the UI thread.
 */
package com.valdelio.ebooksystem_jiaoshizige.payment;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.valdelio.ebooksystem_jiaoshizige.R;

/**
 * An order and its pay button, through the quick-pay SDK.
 */
public class PaymentActivity extends Activity {

	private static final String ORDER = "subject=\"咋学会员\"&total_fee=\"0.01\"";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.payment_activity);
		((TextView) findViewById(R.id.payment_order_text)).setText(ORDER);
		findViewById(R.id.payment_pay_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						// pay blocks until the payment flow ends, so it runs off the main thread.
						final String result = new PayTask(PaymentActivity.this).pay(ORDER);
						// Views may only be changed on the UI thread; only a result containing
						// resultStatus={9000} is shown as success, anything else as not finished.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								((TextView) findViewById(R.id.payment_result_text))
										.setText(result.contains("resultStatus={9000}") ? "支付成功" : "支付未完成");
							}
						});
					}
				}).start();
			}
		});
	}
}
