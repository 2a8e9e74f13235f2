/*
 * Lists S3 object paths and shows only the last path segment of each, colored with the shared
 * company text color and sized from the "labelFontSize" preference. A click passes the full path
 * to the constructing context, which must act as the S3FileClickHandler. The list is empty until
 * setData supplies data, and each setData call redraws all rows.
 */
package com.dalledor.apps.iform.core.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.data.ZCCompanyInfo;
import com.dalledor.apps.iform.core.interfaces.S3FileClickHandler;

import java.util.ArrayList;

public class S3DownloadListAdapter
        extends RecyclerView.Adapter<S3DownloadListAdapter.S3ItemViewHolder> {

    /**
     * Null until setData; holds full paths, while rows display only the file name.
     */
    private ArrayList<String> mTransferRecordList;
    private S3FileClickHandler mHandler;
    private ZCCompanyInfo mCompanyInfo;
    private Context mContext;


    public S3DownloadListAdapter(Context context) {
        // The context must implement S3FileClickHandler; the cast fails otherwise.
        mHandler = ((S3FileClickHandler) context);
        mContext = context;
        mCompanyInfo=ZCCompanyInfo.getSharedCompanyInfo();
    }

    public class S3ItemViewHolder extends RecyclerView.ViewHolder {

        TextView fileName;
        public S3ItemViewHolder(View itemView) {
            super(itemView);
            fileName = (TextView) itemView.findViewById(R.id.s3_item);

            itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mHandler.onFileClicked(mTransferRecordList.get(getAdapterPosition()));
                    }
            });
        }

    }

    @Override
    public S3DownloadListAdapter.S3ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_s3_download, parent, false);

        S3DownloadListAdapter.S3ItemViewHolder viewHolder =
                new S3DownloadListAdapter.S3ItemViewHolder(view);

        return viewHolder;
    }


    @Override
    public void onBindViewHolder(S3DownloadListAdapter.S3ItemViewHolder holder, int position) {

        // Splitting on "/" keeps the last segment, e.g. "forms/a/b.pdf" gives "b.pdf"; a path
        // without a slash is shown whole, and "dir/" gives "dir" because split drops trailing
        // empty strings.
        String path=mTransferRecordList.get(position);
        String[] path_ = path.split("/");
        String f_name=path_[path_.length-1];

        holder.fileName.setText(f_name);

        holder.fileName.setTextColor(mCompanyInfo.getTextColorInt());

        // Read on every bind, so a changed font size shows as rows are bound again.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        // Stored as a string with default "16"; "18" becomes 18sp.
        String fs=preferences.getString("labelFontSize","16");
        float textSize=Float.valueOf(fs);
        holder.fileName.setTextSize(TypedValue.COMPLEX_UNIT_SP,textSize);

    }

    @Override
    public int getItemCount() {
        // Deals with null pointer exception.
        return mTransferRecordList != null ? mTransferRecordList.size() : 0;
    }

    /**
     * Replaces the list reference instead of copying it; passing null makes getItemCount return 0.
     */
    public void setData(ArrayList<String> list) {
        this.mTransferRecordList = list;
        notifyDataSetChanged();
    }
}
