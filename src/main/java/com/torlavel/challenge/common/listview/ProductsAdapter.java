/*
 * Lists subscription plans as rows showing a dollar price and a billing period. The plan list is
 * given to ArrayAdapter, which supplies the row count, and is also kept locally for binding. Both
 * therefore refer to the same list object.
 */
package com.torlavel.challenge.common.listview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.torlavel.challenge.R;
import com.torlavel.challenge.common.model.Plan;

import java.util.ArrayList;

public class ProductsAdapter extends ArrayAdapter {

    private final ArrayList<Plan> mProducts;
    private final Context mContext;

	static class ViewHolder {
        public TextView mTitleTV;
        public TextView mPriceTV;
        public TextView mBillingPeriodTV;
	}

	public ProductsAdapter(Context context, ArrayList<Plan> products) {
		super(context, R.layout.row_product, products);
		mContext = context;
		mProducts = products;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		
        if (rowView == null) {
			rowView = LayoutInflater.from(mContext).inflate(R.layout.row_product, null);
			ViewHolder viewHolder = new ViewHolder();

			viewHolder.mPriceTV = (TextView) rowView.findViewById(R.id.row_product_cost_tv);
            viewHolder.mBillingPeriodTV = (TextView) rowView.findViewById(R.id.billing_sub_duration_tv);

			rowView.setTag(viewHolder);
		}

        Plan product = mProducts.get(position);

		ViewHolder holder = (ViewHolder) rowView.getTag();

        // Double.toString uses Java's default formatting, so a cost of 9.99 shows "$9.99" and a
        // cost of 10 shows "$10.0".
        holder.mPriceTV.setText("$" + Double.toString(product.getCostInDollars()));
        // The periodicity value is appended unchanged after the "Billed " prefix.
        holder.mBillingPeriodTV.setText("Billed " + product.getPeriodicity());

        return rowView;
	}
}
