/*
 * Collects an account e-mail and an ordered list of labelled numeric values, the type returned by
 * IProvider.getAccountData. addItem appends in call order, and items are read back by index from 0
 * to getItemCount() - 1.
 */
package net.mideren.filemanagerlib.Providers;

import java.util.ArrayList;

public class ProviderData
{
    /**
     * Item is an inner, non-static class, so each instance holds a reference to the ProviderData
     * that created it.
     */
    public class Item
    {
        public String Label;
        public long Value;
    }

    private String _EMail;
    private ArrayList<Item> _Items;

    public ProviderData()
    {
        _Items = new ArrayList<Item>();
    }

    public void addItem(String label, long value)
    {
        Item lItem = new Item();
        lItem.Label = label;
        lItem.Value = value;
        _Items.add(lItem);
    }

    public int getItemCount()
    {
        return _Items.size();
    }

    public Item getItem(int index)
    {
        return _Items.get(index);
    }

    public void setEMail(String eMail)
    {
        _EMail = eMail;
    }

    public String getEMail()
    {
        return _EMail;
    }
}
