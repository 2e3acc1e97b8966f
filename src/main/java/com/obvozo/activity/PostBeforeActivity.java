/*
 * Shows a fixed list of posting steps with a back button. The inner adapter reports four rows and
 * fills each row's title from the post_steps string array by position. It reuses inflated rows
 * through a holder kept in the view's tag.
 */
package com.obvozo.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

public class PostBeforeActivity extends Activity implements View.OnClickListener {
	
	private Button btnBack;
	private ListView lvPostBefore;
	private PostBeforeAdapter adapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_postbefore);
		btnBack = (Button) findViewById(R.id.button_postbefore_back);
		lvPostBefore = (ListView) findViewById(R.id.listview_post_before);
		adapter = new PostBeforeAdapter(getBaseContext());
		btnBack.setOnClickListener(this);
		lvPostBefore.setAdapter(adapter);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.button_postbefore_back:  //返回键
				finish();
				break;
	
			default:
				break;
		}
	}
	
	/*发帖流程适配器*/
	private class PostBeforeAdapter extends BaseAdapter{
		private LayoutInflater liPostBefore;
		public PostBeforeAdapter(Context context){
			liPostBefore = LayoutInflater.from(context);
		}
		
		@Override
		public int getCount() {
			// Fixed at four rows, so post_steps needs at least four entries or indexing by
			// position throws.
			return 4;
		}

		@Override
		public Object getItem(int position) {
			// Rows are display-only, so no item object or distinct id is provided.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			PostBeforeItemHolder holder;
			if(convertView==null){
				holder = new PostBeforeItemHolder();
				// Inflated with no parent, so the root layout parameters in header_post are not
				// applied against the list.
				convertView = liPostBefore.inflate(R.layout.header_post, null);
				holder.ivPost = (ImageView) convertView.findViewById(R.id.imageView_headerpost_postimage);
				holder.tvTitle = (TextView) convertView.findViewById(R.id.textView_headerpost_postname);
				convertView.setTag(holder);
			}else{
				// A recycled row already holds its holder in the tag, which skips the findViewById
				// lookups.
				holder = (PostBeforeItemHolder) convertView.getTag();
			}
			// Looks up the string array through the outer activity on every bind; the image view
			// is never set here, so it shows what the layout defines.
			holder.tvTitle.setText(getResources().getStringArray(R.array.post_steps)[position]);
			return convertView;
		}
		
	}
	
	private class PostBeforeItemHolder{
		private ImageView ivPost;  //动作示意图
		private TextView tvTitle;  //动作名称
	}
	
}
