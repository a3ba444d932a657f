/*
 * Shows the messages of one ticket, taken from the "id" extra, and lets the user reply. loadDetail
 * fetches the messages. loadCallback fills the list and calls markViewed when the list is not
 * empty, and shows the error state otherwise. A reply is sent with the current text, and
 * replyCallback clears the input and shows the message list it gets back. markViewed tells the
 * server the ticket was seen and sets the activity result with the ticket id as an int, which
 * TicketActivity uses to mark the row read. viewedCallback then saves any UserAccount that comes
 * back.
 */
package com.jaldavan.rocketvpnfree.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import app.api.ApiClient;
import app.api.ApiRequest;
import app.api.ApiResult;
import app.api.ResponseCallback;
import app.model.PrefsManager;
import app.model.Ticket;
import app.model.TicketListResponse;
import app.model.UserAccount;
import app.util.AppUtils;

import com.jaldavan.rocketvpnfree.R;
import com.jaldavan.rocketvpnfree.activity.ticket.TicketAdapter;

import java.util.List;

public class TicketDetailActivity extends BaseActivity {
	private PrefsManager settings;
	
	private ProgressBar loadingBar;
	private TextView retryText;
	private EditText replyInput;
	private Button replyButton;
	private ListView detailList;
	
	private Dialog replyDialog;
	
	private TicketAdapter detailAdapter;
	
	/**
	 * Sent as given in every request; markViewed parses it with Integer.parseInt, so it must be a
	 * decimal integer such as "42".
	 */
	private String ticketId;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.ticket_detail);
		
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
		
		Intent intent = getIntent();
		ticketId = intent.getStringExtra("id");
		
		settings = PrefsManager.getInstance(this);
		loadingBar = (ProgressBar) findViewById(R.id.loading);
		retryText = (TextView) findViewById(R.id.textRetry);
		replyInput = (EditText) findViewById(R.id.input);
		detailList = (ListView) findViewById(R.id.listTicket);
		detailAdapter = new TicketAdapter(this);
		detailList.setAdapter(detailAdapter);
		
		replyButton = (Button) findViewById(R.id.btnReply);
		replyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendReply();
			}
			
			private void sendReply() {
				String reply = replyInput.getText().toString();
				// Only exactly empty text is rejected; the text is not trimmed, so a reply made of
				// spaces is sent as is.
				if (reply.equals("") || reply == null) {
					Toast.makeText(TicketDetailActivity.this, R.string.error_content_empty, Toast.LENGTH_SHORT).show();
				} else {
					UserAccount userVo = settings.getUserVo();
					ApiRequest request = new ApiRequest();
					request.setHosts(settings.getGatewayList());
					request.setPath("/api/ticket/reply.json");
					request.putParam("username", userVo.getUsername());
					request.putParam("password", userVo.getPassword());
					request.putParam("signInUsername", userVo.getSignInUsername());
					request.putParam("signInPassword", userVo.getSignInPassword());
					request.putParam("loginType", "" + userVo.getLoginType());
					request.putParam("platform", "a");
					request.putParam("channel", AppUtils.getChannel(TicketDetailActivity.this));
					request.putParam("alias", AppUtils.getAlias(TicketDetailActivity.this));
					request.putParam("ticketId", ticketId);
					request.putParam("fromUser", "true");
					request.putParam("content", reply);
					
					// The reply response carries the updated message list, which replyCallback
					// shows without a separate reload.
					ApiClient.enqueue(request, replyCallback);
				}
			}
		});
		
		loadDetail();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		if (replyDialog != null) {
			replyDialog.dismiss();
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Sends the same account, platform, channel and alias parameters as the other ticket calls,
	 * plus the ticket id.
	 */
	private void loadDetail() {
		showLoadingState();
		
		UserAccount userVo = settings.getUserVo();
		ApiRequest request = new ApiRequest();
		request.setHosts(settings.getGatewayList());
		request.setPath("/api/ticket/ticketDetail.json");
		request.putParam("username", userVo.getUsername());
		request.putParam("password", userVo.getPassword());
		request.putParam("signInUsername", userVo.getSignInUsername());
		request.putParam("signInPassword", userVo.getSignInPassword());
		request.putParam("loginType", "" + userVo.getLoginType());
		request.putParam("platform", "a");
		request.putParam("channel", AppUtils.getChannel(this));
		request.putParam("alias", AppUtils.getAlias(this));
		request.putParam("ticketId", ticketId);
		
		ApiClient.enqueue(request, loadCallback);
	}
	
	private void markViewed() {
		UserAccount userVo = settings.getUserVo();
		ApiRequest request = new ApiRequest();
		request.setHosts(settings.getGatewayList());
		request.setPath("/api/ticket/setViewed.json");
		request.putParam("username", userVo.getUsername());
		request.putParam("password", userVo.getPassword());
		request.putParam("signInUsername", userVo.getSignInUsername());
		request.putParam("signInPassword", userVo.getSignInPassword());
		request.putParam("loginType", "" + userVo.getLoginType());
		request.putParam("platform", "a");
		request.putParam("channel", AppUtils.getChannel(this));
		request.putParam("alias", AppUtils.getAlias(this));
		request.putParam("ticketId", ticketId);
		
		ApiClient.enqueue(request, viewedCallback);
	
		// The result is set each time the list is shown. For id "42" it carries the int 42, which
		// TicketActivity reads with getIntExtra.
		Intent intent = new Intent();
		intent.putExtra("ticketId", Integer.parseInt(ticketId));
		setResult(Activity.RESULT_OK, intent);
	}
	
	private ResponseCallback<TicketListResponse> replyCallback = new ResponseCallback<TicketListResponse>() {
		@Override
		public void onSuccess(ApiResult<TicketListResponse> apiResult) {
			if (apiResult.isSuccess()) {
				if (replyDialog != null) {
					replyDialog.dismiss();
				}
				
				// The input is cleared only after the server accepts the reply, so a failed send
				// keeps the text.
				replyInput.setText(null);
				
				List<Ticket> tickets = apiResult.getData().getTickets();
				// If a reply succeeds but returns no messages, the screen is left as it was and
				// the ticket is not marked viewed.
				if (tickets.size() > 0) {
					detailAdapter.setTickets(tickets);
					showDetailList();
					markViewed();
				}
			} else {
				Toast.makeText(TicketDetailActivity.this, R.string.ticket_send_error, Toast.LENGTH_SHORT).show();
				showDialogReady(replyDialog);
			}
		}
		
		@Override
		public void onFailure() {
			Toast.makeText(TicketDetailActivity.this, R.string.ticket_send_error, Toast.LENGTH_SHORT).show();
			showDialogReady(replyDialog);
		}
	};
	
	private ResponseCallback<TicketListResponse> loadCallback = new ResponseCallback<TicketListResponse>() {
		@Override
		public void onSuccess(ApiResult<TicketListResponse> apiResult) {
			if (apiResult.isSuccess()) {
				List<Ticket> tickets = apiResult.getData().getTickets();
				// A successful response with no messages falls through to the error state without
				// changing the retry text.
				if (tickets.size() > 0) {
					detailAdapter.setTickets(tickets);
					showDetailList();
					markViewed();
					return;
				}
			} else {
				retryText.setText(R.string.network_error_retry);
			}
			
			showErrorState();
		}
		
		@Override
		public void onFailure() {
			showErrorState();
		}
	};
	
	/**
	 * The setViewed response is read as a UserAccount and stored when present. Failures are
	 * ignored, because the result for TicketActivity is already set.
	 */
	private ResponseCallback<UserAccount> viewedCallback = new ResponseCallback<UserAccount>() {
		@Override
		public void onSuccess(ApiResult<UserAccount> apiResult) {
			if (apiResult.isSuccess()) {
				UserAccount userVo = apiResult.getData();
				
				if (userVo != null) {
					settings.saveUser(userVo);
				}
			}
		}
		
		@Override
		public void onFailure() {}
	};
	
	/**
	 * Shows the dialog with its form visible. The back button can cancel it, but a touch outside
	 * cannot.
	 */
	private void showDialogReady(Dialog dialog) {
		if (dialog == null) {
			return;
		}
		
		dialog.show();
		
		ProgressBar loadingBar = (ProgressBar) dialog.findViewById(R.id.loading);
		View dialogWrap = dialog.findViewById(R.id.dialogWrap);
		
		loadingBar.setVisibility(View.GONE);
		dialogWrap.setVisibility(View.VISIBLE);
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(false);
	}
	
	/**
	 * The reply button is visible only together with the message list; the error and loading
	 * states hide both.
	 */
	private void showDetailList() {
		loadingBar.setVisibility(View.GONE);
		retryText.setVisibility(View.GONE);
		detailList.setVisibility(View.VISIBLE);
		replyButton.setVisibility(View.VISIBLE);
	}
	
	private void showErrorState() {
		loadingBar.setVisibility(View.GONE);
		retryText.setVisibility(View.VISIBLE);
		detailList.setVisibility(View.GONE);
		replyButton.setVisibility(View.GONE);
	}
	
	private void showLoadingState() {
		loadingBar.setVisibility(View.VISIBLE);
		retryText.setVisibility(View.GONE);
		detailList.setVisibility(View.GONE);
		replyButton.setVisibility(View.GONE);
	}
}
