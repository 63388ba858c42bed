/*
 * Binds push messages to rows of the message list, each showing subject, creation time, a
 * shortened body and an exclamation badge. getView reuses a recycled row when given one, otherwise
 * inflates a row and keeps its badge as the row's tag, then styles the row from the message at
 * that position. The same list is handed to ArrayAdapter and also read directly here, so edits to
 * it followed by notifyDataSetChanged show on the next draw.
 */
package com.pelrilin.android.application.cameraportal;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelrilin.android.iportal.json.PushMessageData;
import com.pelrilin.android.iportal.json.PushMessages;
import com.readystatesoftware.viewbadger.BadgeView;

public class MessagesListAdapter extends ArrayAdapter<PushMessageData> 
{
	private PushMessages _messages = null;
	private final Activity _context;

	public MessagesListAdapter(Activity context, PushMessages messages) 
	{
		super(context, R.layout.messagerow, messages.pushmessages); 	
		_context = context;
		_messages = messages;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		View rowView = convertView;

		// Do we have an existing view to reuse, if not create
		if(rowView == null)
		{
			// Get the useful services etc
			LayoutInflater inflater = (LayoutInflater)_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			// Inflate the view required for this row using the custom layout and find fields in that view
			rowView = inflater.inflate(R.layout.messagerow, null, false);

			// Put badge on
		    RelativeLayout rl = (RelativeLayout)rowView.findViewById(R.id.rowlayout);
			BadgeView bv = new BadgeView(_context,rl);
			bv.setBadgePosition(BadgeView.POSITION_TOP_LEFT);
			bv.setTextSize(12.0f);
			bv.setText("!");
		    // The badge is kept as the tag so a reused row finds its existing badge instead of
		    // getting a second one.
		    rowView.setTag(bv);
		}

		TextView labelView = (TextView) rowView.findViewById(R.id.label);
		TextView createdView = (TextView) rowView.findViewById(R.id.created);
		TextView textViewDescription = (TextView) rowView.findViewById(R.id.description);
		textViewDescription.setTypeface(LoginActivity._fontRegular);
		ImageView imageView = (ImageView) rowView.findViewById(R.id.icon);

		// Populate row with current info
		if(_messages.pushmessages.size() > position) {
			PushMessageData message = _messages.pushmessages.get(position);
			// A non-empty time_received marks the message as read, giving the regular font and
			// read icon; an unread one gets the bold font and unread icon.
			if(message.time_received != null && message.time_received.length() != 0) {
				labelView.setTypeface(LoginActivity._fontRegular);
				imageView.setImageResource(R.drawable.messages_read);
				labelView.setText(message.subject) ;
			} else {
				labelView.setTypeface(LoginActivity._fontBold);
				imageView.setImageResource(R.drawable.messages_on) ;
				labelView.setText(message.subject) ;
			}				
			StringBuilder extra = new StringBuilder();
			
			// Indicate ack required
			BadgeView bv = (BadgeView)rowView.getTag();
			// The badge shows only while an acknowledgement is required and no ack time is
			// recorded; after that, the ack-by line names user_ack.
			if(message.ack_required == 1 && (message.time_ack == null || message.time_ack.length() == 0)) {
				textViewDescription.setTypeface(LoginActivity._fontBold);
				extra.append("\n"+_context.getResources().getString(R.string.message_require_ack_message));
				bv.show();
			} else {
				textViewDescription.setTypeface(LoginActivity._fontRegular);
				
				// Show user that have acked
				if(message.ack_required == 1)
					extra.append("\n"+_context.getResources().getString(R.string.message_ackby_message) + " " + message.user_ack);
				bv.hide();
			}
			
			// Strip trailing newline chars
			StringBuilder buffer = new StringBuilder(message.message);
			// Walks back from the end and stops at the first other character, so "Hi\n\n" becomes
			// "Hi" while "a\nb" is kept.
			for(int i = buffer.length()-1;i >= 0;i--) {
				if(buffer.charAt(i) == '\n')
					buffer.deleteCharAt(i);
				else
					break;
			}
			
			// Set up view
			createdView.setText(message.created) ;
			// A 150-character body shows its first 100 characters plus "..."; the acknowledgement
			// text follows after a newline in both branches.
			if(buffer.length() > 100)
				textViewDescription.setText(buffer.toString().subSequence(0, 100)+"...\n"+extra.toString());
			else
				textViewDescription.setText(buffer.toString()+"\n"+extra.toString());
		}

		return rowView;
	}

	@Override
	public int getCount() {
		// Zero when either the messages or their list is null.
		return _messages != null && _messages.pushmessages != null ? 
				_messages.pushmessages.size() : 
				0;
	}

}
