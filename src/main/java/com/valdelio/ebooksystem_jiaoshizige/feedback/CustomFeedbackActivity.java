/*
 * Shows the default feedback conversation from the Umeng feedback library as a plain list of reply
 * texts. Each sync, at start or after the user sends a reply, ends in a listener callback that
 * rebuilds the whole list from the conversation.
 */
package com.valdelio.ebooksystem_jiaoshizige.feedback;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.umeng.fb.FeedbackAgent;
import com.umeng.fb.SyncListener;
import com.umeng.fb.model.Conversation;
import com.umeng.fb.model.Reply;
import com.valdelio.ebooksystem_jiaoshizige.R;

import java.util.List;

/**
 * The feedback conversation: its replies, and a box to send a new one.
 */
public class CustomFeedbackActivity extends Activity {

	private Conversation conversation;
	private ArrayAdapter<String> adapter;
	private EditText replyEdit;

	/**
	 * Both callbacks ignore the list they are handed and reload every reply from the conversation.
	 */
	private final SyncListener syncListener = new SyncListener() {
		@Override
		public void onReceiveDevReply(List<Reply> replyList) {
			showReplies();
		}

		@Override
		public void onSendUserReply(List<Reply> replyList) {
			showReplies();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.custom_feedback_activity);
		conversation = new FeedbackAgent(this).getDefaultConversation();
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		((ListView) findViewById(R.id.feedback_reply_list)).setAdapter(adapter);
		replyEdit = (EditText) findViewById(R.id.feedback_reply_edit);
		findViewById(R.id.feedback_send_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String content = replyEdit.getText().toString().trim();
				// Blank or whitespace-only input is dropped; the box is cleared before the reply
				// is added and synced.
				if (content.length() > 0) {
					replyEdit.setText("");
					conversation.addUserReply(content);
					conversation.sync(syncListener);
				}
			}
		});
		conversation.sync(syncListener);
	}

	private void showReplies() {
		// Clearing first keeps replies from being listed twice when the list is rebuilt after each
		// sync.
		adapter.clear();
		for (Reply reply : conversation.getReplyList()) {
			adapter.add(reply.content);
		}
	}
}
