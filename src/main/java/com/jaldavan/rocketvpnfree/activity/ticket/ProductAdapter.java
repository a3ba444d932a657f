/*
 * Lists products from PrefsManager's product list, each with a name, a price prefixed with a
 * dollar sign, a description and a buy button. Pressing buy hands that row's product to the
 * ProductSelectListener. The list is fetched once, in the constructor.
 */
package com.jaldavan.rocketvpnfree.activity.ticket;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import app.model.PrefsManager;
import app.model.Product;
import app.util.AppUtils;

import com.jaldavan.rocketvpnfree.R;
import com.jaldavan.rocketvpnfree.activity.ProductActivity;

import java.util.List;

public class ProductAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private ProductActivity.ProductSelectListener listener;
    private PrefsManager settings;
    private List<Product> products;

    public ProductAdapter(Context context, ProductActivity.ProductSelectListener listener) {
        this.settings = PrefsManager.getInstance(context);
        // Fetched once here; nothing in this adapter fetches it again.
        this.products = settings.getProductList();
        inflater = LayoutInflater.from(context);
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return products.size();
    }

    @Override
    public Object getItem(int i) {
        return products.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        if(view == null){
            view = inflater.inflate(R.layout.product_item, null);
        }
        ImageView imgIcon = (ImageView) view.findViewById(R.id.imgIcon);
        TextView textName = (TextView) view.findViewById(R.id.textName);
        TextView textPrice = (TextView) view.findViewById(R.id.textPrice);
        TextView textDesc = (TextView) view.findViewById(R.id.textDesc);
        Button btnBuy = (Button) view.findViewById(R.id.btnBuy);
        final Product product = products.get(i);
        textName.setText(product.getName());
        textPrice.setText("$" + AppUtils.formatPrice(product.getPrice()));
        textDesc.setText(product.getDescription());
        // A new listener on each bind captures this row's product, so a recycled button acts on
        // the product it now shows.
        btnBuy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Called without a null check, so the constructor needs a non-null listener.
                listener.onProductSelected(product);
            }
        });
        // The tag holds the row's Product for code that only has the view.
        view.setTag(product);
        return view;
    }
}
