/*
 * Pager adapter that builds one page per TransferInfo in the manager's transferInfos list, read on
 * each call so the pages follow the list's current contents. Each page is inflated from
 * sliding_transfer_info and shows the step's icon. By direction, it then shows an up or down
 * reminder with its arrow and the page title resolved from the step's label, or a target reminder
 * with the raw label and no arrow. Pages are added to and removed from the pager's container
 * directly, and the view itself serves as the page key.
 */
package com.fenrovia.mymap;

import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**for the transfer panel*/
class TransferInfoPagerAdapter extends PagerAdapter
{   
    final SlidingTransferManager manager;
 
    TransferInfoPagerAdapter(SlidingTransferManager manager)
    {
        super();

        this.manager = manager;
    }
    
    @Override
    public int getCount()
    {
        return manager.transferInfos.size();
    }
    
    @Override
    public Object instantiateItem(ViewGroup collection, int position)
    {   
        LayoutInflater inflater = LayoutInflater.from(manager.getContext());
        View layout = inflater.inflate(R.layout.sliding_transfer_info, null);
        
        ImageView iv = (ImageView)layout.findViewById(R.id.transferSubtypeIcon);
        TextView tv_remindText = (TextView)layout.findViewById(R.id.updown_remind_text);
        TextView tv_entireFloorName = (TextView)layout.findViewById(R.id.entirefloorname);
        ImageView iv_updown = (ImageView)layout.findViewById(R.id.updownIcon);
        
        iv.setImageResource(((TransferInfo)manager.transferInfos.get(position)).iconRes);
        
        // A direction matching none of UP, DOWN or TARGET leaves the reminder text, arrow and
        // floor name as inflated.
        if (((TransferInfo)manager.transferInfos.get(position)).direction == SlidingTransferManager.UP)
        {
            tv_remindText.setText(manager.getResources().getString(R.string.up_remind));
            iv_updown.setImageResource(R.drawable.uparrow);
            tv_entireFloorName.setText(manager.pageResolver.getPageTitle(((TransferInfo)manager.transferInfos.get(position)).label));
            
        }
        else if (((TransferInfo)manager.transferInfos.get(position)).direction == SlidingTransferManager.DOWN)
        {
            tv_remindText.setText(manager.getResources().getString(R.string.down_remind));
            iv_updown.setImageResource(R.drawable.downarrow);
            tv_entireFloorName.setText(manager.pageResolver.getPageTitle(((TransferInfo)manager.transferInfos.get(position)).label));
            
        }
        else if (((TransferInfo)manager.transferInfos.get(position)).direction == SlidingTransferManager.TARGET)
        {
            tv_remindText.setText(manager.getResources().getString(R.string.target));
            iv_updown.setVisibility(View.GONE);
            // For the target step the label is shown as it stands, not resolved to a page title.
            tv_entireFloorName.setText(((TransferInfo)manager.transferInfos.get(position)).label);
            
        }
 
        collection.addView(layout);
        
        return layout;
    }

    //The method is used to remove a page from the adapter.
    @Override 
    public void destroyItem(ViewGroup collection, int position, Object view)
    {
        collection.removeView((View)view);
    }
    
    @Override
    public boolean isViewFromObject(View view, Object object)
    {
        // instantiateItem returns the inflated view as the key, so an identity check matches each
        // page to its view.
        return view == object;
    }
}
