/*
 * Shows the user's support tickets and lets them open a new one. loadTickets sends the list
 * request, and listCallback switches the screen between loading, list, empty and error states.
 * Tapping a row opens TicketDetailActivity under request code 2003, and the result marks that
 * ticket read in the adapter. openNewTicketDialog builds a single dialog kept in newTicketDialog.
 * Its send button posts the text plus the tail of the VPN log, and sendCallback either closes the
 * dialog and reloads the list or puts the form back for another try.
 */
package com.jaldavan.rocketvpnfree.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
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
import com.jaldavan.rocketvpnfree.activity.ticket.TicketListAdapter;
import com.jaldavan.rocketvpnfree.logic.CharonVpnService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

public class TicketActivity extends BaseActivity {
	private PrefsManager settings;
	
	private ProgressBar loadingBar;
	private TextView retryText;
	private ListView ticketList;
	private Button newTicketButton;
	
	/**
	 * Holds at most one dialog; openNewTicketDialog dismisses the old one before replacing it, and
	 * sendCallback works on whichever is current.
	 */
	private Dialog newTicketDialog;
	
	private TicketListAdapter ticketAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.ticket);
		
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
		
		settings = PrefsManager.getInstance(this);
		
		loadingBar = (ProgressBar) findViewById(R.id.loading);
		retryText = (TextView) findViewById(R.id.textRetry);
		ticketList = (ListView) findViewById(R.id.listTicket);
		newTicketButton = (Button) findViewById(R.id.btnNewTicket);
		
		newTicketButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openNewTicketDialog();
			}
		});
		
		ticketList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Relies on each row view carrying its Ticket as its tag rather than looking the
				// item up by position.
				Ticket ticket = (Ticket) view.getTag();
				
				Intent intent = new Intent(TicketActivity.this, TicketDetailActivity.class);
				// The id travels as a string; TicketDetailActivity parses it back to an int when
				// it sets its result.
				intent.putExtra("id", String.valueOf(ticket.getId()));
				startActivityForResult(intent, 2003);
			}
		});
		
		ticketAdapter = new TicketListAdapter(this);
		ticketList.setAdapter(ticketAdapter);
		
		loadTickets();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Acts only on an OK result that carries a ticketId. 0 is the default when the extra is
		// missing, so it is treated as "nothing to mark".
		if (requestCode == 2003 && resultCode == Activity.RESULT_OK && data != null) {
			if (data.getIntExtra("ticketId", 0) != 0) {
				ticketAdapter.markRead(data.getIntExtra("ticketId", 0));
			}
		}
    }
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_ticket, menu);
        
        return super.onCreateOptionsMenu(menu);
    }
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		if (newTicketDialog != null) {
			newTicketDialog.dismiss();
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;
			// The menu item opens the same dialog as the button.
			case R.id.questions:
				openNewTicketDialog();
				return true;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Returns the last 250 lines of the VPN log, each ending in "\n". It returns "" when the file
	 * does not exist or any exception occurs, because log is assigned only after the text is fully
	 * built.
	 */
	private String readLogTail() {
		String log = "";
		
		try {
			String logFileLoc = CharonVpnService.getLogFile(this);
			File logFile = new File(logFileLoc);
			
			if (logFile.exists()) {
				// Hold the last 500 lines read and keep the last 250 of them
				List<String> logLines = new ArrayList<String>(500);
				BufferedReader br = new BufferedReader(new FileReader(logFile));
				
				String line;
				while ((line = br.readLine()) != null) {
					logLines.add(line);
					if (logLines.size() > 500) {
						logLines.remove(0);
					}
				}
				
				br.close();
				
				List<String> truncated = new ArrayList<String>(250);
				if (logLines.size() > 250) {
					// subList is a view over logLines, which is fine here because logLines is not
					// changed afterwards.
					truncated = logLines.subList(logLines.size() - 250, logLines.size());
				} else {
					truncated = logLines;
				}
				
				StringBuilder sb = new StringBuilder();
				for (String ln : truncated) {
					sb.append(ln).append("\n");
				}
				
				log = sb.toString();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return log;
	}
	
	/**
	 * Every ticket call sends the account credentials plus the platform, channel and alias. The
	 * response is handled by listCallback.
	 */
	private void loadTickets() {
		// The list and retry text are hidden before the request is sent, so stale content is never
		// shown while waiting.
		showLoadingState();
		
		UserAccount userVo = settings.getUserVo();
		ApiRequest request = new ApiRequest();
		request.setHosts(settings.getGatewayList());
		request.setPath("/api/ticket/listTicket.json");
		request.putParam("username", userVo.getUsername());
		request.putParam("password", userVo.getPassword());
		request.putParam("signInUsername", userVo.getSignInUsername());
		request.putParam("signInPassword", userVo.getSignInPassword());
		// Concatenating with "" turns the login type into the string form the request parameters
		// take.
		request.putParam("loginType", "" + userVo.getLoginType());
		request.putParam("platform", "a");
		request.putParam("channel", AppUtils.getChannel(this));
		request.putParam("alias", AppUtils.getAlias(this));
		
		ApiClient.enqueue(request, listCallback);
	}
	
	/**
	 * On success the dialog closes and the whole list reloads so the new ticket appears. On any
	 * failure the same dialog is shown again with its text intact, so the user can resend.
	 */
	private ResponseCallback<TicketListResponse> sendCallback = new ResponseCallback<TicketListResponse>() {
		@Override
		public void onSuccess(ApiResult<TicketListResponse> apiResult) {
			if (apiResult.isSuccess()) {
				if (newTicketDialog != null) {
					newTicketDialog.dismiss();
				}
				
				loadTickets();
			} else {
				Toast.makeText(TicketActivity.this, R.string.ticket_send_error, Toast.LENGTH_SHORT).show();
				showDialogReady(newTicketDialog);
			}
		}
		
		@Override
		public void onFailure() {
			Toast.makeText(TicketActivity.this, R.string.ticket_send_error, Toast.LENGTH_SHORT).show();
			showDialogReady(newTicketDialog);
		}
	};
	
	private ResponseCallback<TicketListResponse> listCallback = new ResponseCallback<TicketListResponse>() {
		@Override
		public void onSuccess(ApiResult<TicketListResponse> apiResult) {
			if (apiResult.isSuccess()) {
				List<Ticket> tickets = apiResult.getData().getTickets();
				// An empty result is not treated as an error: the retry text shows the empty
				// message and the list stays visible.
				if (tickets.size() > 0) {
					ticketAdapter.setTickets(tickets);
					showListState();
				} else {
					retryText.setText(R.string.ticket_empty);
					showEmptyState();
				}
			} else {
				retryText.setText(R.string.network_error_retry);
				showErrorState();
			}
		}
		
		@Override
		public void onFailure() {
			// The retry text is not changed here, so it shows whatever text it last held.
			showErrorState();
		}
	};
	
	/**
	 * Swaps the form for a spinner and blocks cancelling, so the dialog cannot be dismissed while
	 * a send is pending.
	 */
	private void showDialogLoading(Dialog dialog) {
		if (dialog == null) {
			return;
		}
		
		ProgressBar loadingBar = (ProgressBar) dialog.findViewById(R.id.loading);
		View dialogWrap = dialog.findViewById(R.id.dialogWrap);
		
		loadingBar.setVisibility(View.VISIBLE);
		dialogWrap.setVisibility(View.GONE);
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
	}
	
	/**
	 * Calls show first, because the dialog may have been hidden. The back button can cancel it
	 * again, but a touch outside still cannot.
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
	
	private void showEmptyState() {
		loadingBar.setVisibility(View.GONE);
		retryText.setVisibility(View.VISIBLE);
		ticketList.setVisibility(View.VISIBLE);
		newTicketButton.setVisibility(View.GONE);
	}
	
	private void showErrorState() {
		loadingBar.setVisibility(View.GONE);
		retryText.setVisibility(View.VISIBLE);
		ticketList.setVisibility(View.GONE);
		newTicketButton.setVisibility(View.GONE);
	}
	
	private void showListState() {
		loadingBar.setVisibility(View.GONE);
		retryText.setVisibility(View.GONE);
		ticketList.setVisibility(View.VISIBLE);
		newTicketButton.setVisibility(View.GONE);
	}
	
	private void showLoadingState() {
		loadingBar.setVisibility(View.VISIBLE);
		retryText.setVisibility(View.GONE);
		ticketList.setVisibility(View.GONE);
		newTicketButton.setVisibility(View.GONE);
	}
	
	/**
	 * Each call builds a fresh dialog, so any text typed into an earlier one is lost.
	 */
	private void openNewTicketDialog() {
		if (newTicketDialog != null) {
			newTicketDialog.dismiss();
		}
			
		newTicketDialog = new Dialog(this);
		newTicketDialog.setContentView(R.layout.ticket_open_dialog);
		newTicketDialog.setTitle(R.string.ticket_open);
		
		final EditText editContent = (EditText) newTicketDialog.findViewById(R.id.editContent);
		editContent.requestFocus();
		
		// Focus is requested and the keyboard is asked to appear so the user can type at once.
		newTicketDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.showSoftInput(editContent, InputMethodManager.SHOW_IMPLICIT);
		}
		
		Button btnSend = (Button) newTicketDialog.findViewById(R.id.btnSend);
		btnSend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String content = editContent.getText().toString().trim();
				
				// The content is trimmed first, so input made only of spaces is rejected like
				// empty input.
				if (content.length() == 0) {
					Toast.makeText(TicketActivity.this, R.string.error_content_empty, Toast.LENGTH_SHORT).show();
					return;
				}
					
				UserAccount userVo = settings.getUserVo();
				ApiRequest request = new ApiRequest();
				request.setHosts(settings.getGatewayList());
				request.setPath("/api/ticket/new.json");
				request.putParam("username", userVo.getUsername());
				request.putParam("password", userVo.getPassword());
				request.putParam("signInUsername", userVo.getSignInUsername());
				request.putParam("signInPassword", userVo.getSignInPassword());
				request.putParam("loginType", "" + userVo.getLoginType());
				request.putParam("platform", "a");
				request.putParam("channel", AppUtils.getChannel(TicketActivity.this));
				request.putParam("alias", AppUtils.getAlias(TicketActivity.this));
				request.putParam("fromUser", "true");
				
				request.putParam("content", content);
				// The log tail is read at send time on the UI thread and sent along with the
				// ticket text.
				request.putParam("log", readLogTail());
				
				ApiClient.enqueue(request, sendCallback);
					
				// The dialog switches to its loading look right after the request is queued;
				// sendCallback later restores or dismisses it.
				showDialogLoading(newTicketDialog);
			}
		});
		
		// showDialogReady calls show again and sets the form visible and cancelable, which gives
		// the dialog a known starting state.
		newTicketDialog.show();
		showDialogReady(newTicketDialog);
	}
}
