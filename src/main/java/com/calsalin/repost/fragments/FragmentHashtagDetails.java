/*
 * Shows the Instagram media for one hashtag as a grid of square thumbnails, loaded page by page on
 * a background AsyncTask. newInstance puts the hashtag and token in the arguments, and
 * onCreateView reads them back, wires the back button, pull-to-refresh and endless scrolling, and
 * starts the first load unless an adapter is already kept. GetDataTask fetches the first page or
 * the page at nextImagesURL, parses it with Gson and moves the cursor forward. It then builds or
 * extends the adapter on the UI thread. At most one task is tracked in getDataTask, and each new
 * load cancels the previous one; taps and errors go to callBack as operationAction bundles.
 */
package com.calsalin.repost.fragments;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.calsalin.repost.R;
import com.calsalin.repost.customviews.MyProgressBar;
import com.calsalin.repost.customviews.SwipeRefreshLayout;
import com.calsalin.repost.helpers.C;
import com.calsalin.repost.helpers.EndlessScrollListener;
import com.calsalin.repost.helpers.ImageLoader;
import com.calsalin.repost.helpers.Utils;
import com.calsalin.repost.objects.InstagramMediaResponse;
import com.calsalin.repost.objects.Media;
import com.utils.instagram.wrapper.InstagramWrapper;

import java.util.ArrayList;
import java.util.List;

public class FragmentHashtagDetails extends BaseFragment
{
	GridView grid;

	ImageLoader imageLoader;
	AdapterList adapterList;
	LayoutInflater inflater;

	GetDataTask getDataTask;

	/**
	 * Paging cursor shared by the UI thread and the task: null means the next fetch is page one,
	 * and after each successful response it holds the pagination next_url, or null when there is
	 * none.
	 */
	private String nextImagesURL;
	private String hashtag;
	private MyProgressBar progress;
	private SwipeRefreshLayout swipeRefreshLayout;
	String accessToken;

	/**
	 * The values travel in the arguments Bundle so they are still there if the system recreates
	 * the fragment.
	 */
	public static FragmentHashtagDetails newInstance(String hashtag,String accessToken)
	{
		FragmentHashtagDetails frag = new FragmentHashtagDetails();
		Bundle args = new Bundle();
		args.putString("accessToken", accessToken);
		args.putString(C.BUNDLE_HASHTAG_KEY, hashtag);
		frag.setArguments(args);
		return frag;
	}

	@SuppressLint("NewApi")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		this.inflater = inflater;
		View view = inflater.inflate(R.layout.fragment_hashtag_details, container, false);

		if (getArguments() != null)
		{
			accessToken = getArguments().getString("accessToken");
			hashtag = getArguments().getString(C.BUNDLE_HASHTAG_KEY);
		}		

		grid = (GridView) view.findViewById(R.id.grid);

		LinearLayout layBack = (LinearLayout) view.findViewById(R.id.layBack);
		layBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v)
			{
				if (callBack!=null)
				{
					Bundle bundle = new Bundle();
					bundle.putInt("operationAction",C.OPERATION_BACK); 
					callBack.onFragmentOperation(getTag(),bundle);
				}
			}
		});

		progress = (MyProgressBar) view.findViewById(R.id.progress);

		imageLoader = new ImageLoader(getActivity());


		swipeRefreshLayout =  (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);		
		swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

			@Override
			public void onRefresh()
			{
				// Clearing both makes the next task fetch page one and lets onPostExecute build a
				// fresh adapter, replacing the grid rather than appending to it.
				adapterList = null;
				nextImagesURL = null;

				// A cancelled AsyncTask gets onCancelled instead of onPostExecute, so an older
				// page can no longer be appended after the refresh.
				if (getDataTask!=null && !getDataTask.isCancelled())
					getDataTask.cancel(true);

				getDataTask = new GetDataTask();
				// From Honeycomb on, execute uses a serial executor, so the task is sent to the
				// thread pool explicitly.
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
					getDataTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				else
					getDataTask.execute();			
			}
		});

		grid.setOnScrollListener(new EndlessScrollListener() {

			@Override
			public void onListScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {

			}

			@Override
			public void onLoadMore(int page, int totalItemsCount) {

				// Loads more only after the first page is shown and while a cursor exists, so a
				// null cursor at the end stops paging and scrolling during the initial load starts
				// no second request.
				if (adapterList!=null && adapterList.getCount()>0 && nextImagesURL!=null)
				{
					if (getDataTask!=null && !getDataTask.isCancelled())
						getDataTask.cancel(true);

					getDataTask = new GetDataTask();
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
						getDataTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					else
						getDataTask.execute();	
				}					
			}
		});	

		TextView txtHeader = (TextView) view.findViewById(R.id.txtHeader);
		txtHeader.setText("#" + hashtag);

		// Fields outlive the view, so when the view is rebuilt (for example on return from the
		// back stack) the kept adapter is shown again without refetching.
		if (adapterList != null)
			grid.setAdapter(adapterList);
		else
		{
			getDataTask = new GetDataTask();
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				getDataTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			else
				getDataTask.execute();		
		}			

		return view;
	}

	protected class GetDataTask extends AsyncTask<Void, Void, InstagramMediaResponse>
	{
		private String error = null;

		@Override
		protected InstagramMediaResponse doInBackground(Void... arg0)
		{
			InstagramMediaResponse imageResponse;
			try
			{
				if (!Utils.hasInternet(getActivity()) || isCancelled())
				{
					error = getString(R.string.error_network);
					return null;
				}
				else
				{				
					String stringResponse;

					// A null cursor asks for the first page by hashtag and token; otherwise the
					// saved next_url is fetched as is.
					if (nextImagesURL==null)
						stringResponse = InstagramWrapper.getHashtagImages(hashtag,accessToken);
					else
						stringResponse = InstagramWrapper.getHashtagImagesPage(nextImagesURL);

					imageResponse = new Gson().fromJson(stringResponse, InstagramMediaResponse.class);

					if (imageResponse!=null && !isCancelled()) // a cancelled answer leaves the paging alone
					{
						// A meta code other than 200 records the error and leaves the cursor as it
						// was, so a later load retries the same page; a response with no
						// pagination block clears the cursor and ends paging.
						if (imageResponse.getMeta()!=null && imageResponse.getMeta().getCode()!=200)
							error = imageResponse.getMeta().getError_message();
						else if (imageResponse.getPagination()!=null)
							nextImagesURL=imageResponse.getPagination().getNext_url();
						else
							nextImagesURL=null;
					}

					// Checked again after the network call and parsing, which is where most of the
					// running time goes.
					if (isCancelled())
						return null;					
				}
			}
			catch (Exception e)
			{
				// Any failure, from the network or from Gson parsing, becomes the error shown
				// through callBack, and no result is returned.
				error = Utils.getErrorMessage(e);
				Utils.log(error);
				return null;
			}
			return imageResponse;
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			if (progress!=null)
				progress.animateSmooth();
		}

		@Override
		protected void onCancelled()
		{
			// isAdded guards the progress animation when the fragment is detached, which onDestroy
			// can cause by cancelling the task.
			if (progress!=null && isAdded())
				progress.animateToMaxAndGone();

			super.onCancelled();
		};

		@Override
		protected void onPostExecute(InstagramMediaResponse result)
		{
			super.onPostExecute(result);

			if (progress!=null)
				progress.animateToMaxAndGone();
			swipeRefreshLayout.setRefreshing(false);

			// The error wins over the result, so an API error response that parsed into a non-null
			// object is reported and not shown.
			if (error != null)
			{
				if (callBack!=null)
				{
					Bundle bundle = new Bundle();
					bundle.putInt("operationAction",C.BUNDLE_OPERATION_ERROR); 
					bundle.putString("item",error);
					callBack.onFragmentOperation(getTag(),bundle);
				}
			}
			else if (result != null)	
			{

				// The first page creates the adapter around its data list; later pages are
				// appended by updateImages.
				if (adapterList == null)
				{
					adapterList = new AdapterList(result.getData(),inflater);
					grid.setAdapter(adapterList);
				}
				else					
					updateImages(result);					
			}
		}
	}

	public void updateImages(InstagramMediaResponse result)	
	{
		if (adapterList!=null)
		{
			adapterList.updateList(result.getData());
			adapterList.notifyDataSetChanged();
		}				
	}

	private class AdapterList extends BaseAdapter
	{
		private List<Media> data;	

		private int imageSize; 
		private LayoutInflater inflater = null;

		public AdapterList(ArrayList<Media> data,LayoutInflater inf)
		{
			this.data = data;	
			inflater = inf;			

			if (isAdded())
			{
				// Each cell side is a third of the display width in pixels, for example 1080 / 3 =
				// 360; if the fragment is not added, imageSize stays 0.
				imageSize = getActivity().getWindowManager().getDefaultDisplay().getWidth()/3;	
			}
		}

		public void updateList(ArrayList<Media> result)
		{
			if (result!=null)
			{
				// The list from the first page is kept and later pages are added to it in place,
				// so positions of items already shown never change.
				if (data==null)
					data = result;
				else
					data.addAll(result);
			}
		}

		public class ViewHolder
		{
			public ImageView img;
			public ImageView imgIsVideo;
		}

		@Override
		public int getCount()
		{
			return data!=null?data.size():0;
		}

		@Override
		public Media getItem(int position)
		{
			return data.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{				
			ViewHolder holder;
			// Views are reused through a holder stored as a tag keyed by the item layout id.
			if(convertView==null)
			{  
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.grid_image_item,null);
				holder.img = (ImageView)convertView.findViewById(R.id.img);
				// Width and height both use imageSize, so every thumbnail is square.
				holder.img.setLayoutParams(new FrameLayout.LayoutParams(imageSize, imageSize));
				holder.imgIsVideo = (ImageView) convertView.findViewById(R.id.imgIsVideo);
				convertView.setTag(R.layout.grid_image_item,holder);
			}
			else
				holder = (ViewHolder)convertView.getTag(R.layout.grid_image_item); 	


			final Media media = data.get(position);
			imageLoader.DisplayImage(media.getImages().getThumbnail().getUrl(), holder.img, imageSize, false);
			holder.img.setVisibility(View.VISIBLE);

			// Both branches are needed because a reused view may still show the video marker from
			// its previous item.
			if (media.isVideo())
				holder.imgIsVideo.setVisibility(View.VISIBLE);
			else
				holder.imgIsVideo.setVisibility(View.GONE);


			// The listener is set on every bind so it captures the media for the current position,
			// not one left over from a reused view.
			holder.img.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					startImageDetailsFragment(media);					
				}
			});		

			return convertView;
		}
	}

	private void startImageDetailsFragment(Media selectedImage)
	{
		if (callBack!=null)
		{
			Bundle bundle = new Bundle();
			// The tapped media is handed to the host as a Parcelable under "item".
			bundle.putInt("operationAction",4); 
			bundle.putParcelable("item", selectedImage);		
			callBack.onFragmentOperation(getTag(),bundle);
		}

	}

	@Override
	public void onDestroy()
	{
		// Cancelling here keeps a pending task from reaching onPostExecute and touching the grid
		// and adapter after the fragment is destroyed.
		if (getDataTask!=null && !getDataTask.isCancelled())
			getDataTask.cancel(true);

		super.onDestroy();
	};
}
