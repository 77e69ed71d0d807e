/*
 * Shows the barter-selection screen of the purchase flow. onCreateView inflates the layout, finds
 * the header and horizontal list, and then lets configureView fill the header from the purchase
 * model's barters metadata. Finally it binds the model's barter options to the list through an
 * adapter. Taps on list items go to a BartersItemClickListener built with this fragment.
 */
package com.zaltator;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.lucasr.twowayview.TwoWayView;

public class BartersDialogFragment extends BasePurchaseDialogFragment
{
    private TextView      headerView      = null;
    private TwoWayView    bartersList     = null;
    private BartersAdapter bartersAdapter = null;
    
    @Override
    protected final void configureView  (View view)
    {
        // The base class configures its shared parts first; only then is the header text set here.
        super.configureView(view);
        
        BartersDialogMetadata metadata = purchaseModel.getBartersDialogMetadata();
        
        headerView.setText(metadata.getHeaderText());
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Set before super.onCreate, so the screen name is already in place when the base class's
        // onCreate runs.
        setScreenName ("Barters");
        super.onCreate (savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = null;
        
        try
        {
            // The view returned by the base class is discarded; only the barters layout inflated
            // below is returned.
            super.onCreateView (inflater, container, savedInstanceState);
            
            view = inflater.inflate(R.layout.barters_screen, container, false);
            
            headerView    = (TextView)   view.findViewById(R.id.textView_barters_header);      
            bartersList  = (TwoWayView) view.findViewById(R.id.twoWayView_barters_list);
            
            bartersList.setHorizontalScrollBarEnabled(false);
            
            bartersList.setOnItemClickListener (new BartersItemClickListener(this));
            
            // Must come after the findViewById calls above, because configureView writes to
            // headerView and would hit a null field if run earlier.
            this.configureView (view);
            
            // Options come from purchaseModel.getBarters(), which must already be filled
            // (createPurchase in Communicator sets it); a null there throws inside the try.
            bartersAdapter = new BartersAdapter(this.getActivity(), purchaseModel.getBarters().getBarterOptions());
            bartersList.setAdapter (bartersAdapter);
        }
        catch (Exception e)
        {
            // Any failure during inflation or binding is passed to the base handler, and null is
            // returned so no half-built view is shown.
            super.handleException(e);
            view = null;
        }
        
        return view;
    }
}
