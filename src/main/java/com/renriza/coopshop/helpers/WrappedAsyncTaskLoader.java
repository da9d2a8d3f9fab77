package com.renriza.coopshop.helpers;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

/**
 * AsyncTaskLoader that keeps its last result: it loads on the first start and hands the kept
 * result back on later starts, until it is reset.
 */
public abstract class WrappedAsyncTaskLoader<D> extends AsyncTaskLoader<D> {
	private D data;

	public WrappedAsyncTaskLoader(Context context) {
		super(context);
	}

	@Override
	public void deliverResult(D data) {
		if (!isReset()) {
			this.data = data;
			super.deliverResult(data);
		}
	}

	@Override
	protected void onStartLoading() {
		if (data != null) {
			deliverResult(data);
		}
		if (takeContentChanged() || data == null) {
			forceLoad();
		}
	}

	@Override
	protected void onStopLoading() {
		cancelLoad();
	}

	@Override
	protected void onReset() {
		super.onReset();
		onStopLoading();
		data = null;
	}
}
