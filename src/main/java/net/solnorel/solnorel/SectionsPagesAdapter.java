/*
 * Supplies a two-page pager. Position 0 is a ChatsFragment titled "Chats" and position 1 a
 * UsersFragment titled "Users".
 */
package net.solnorel.solnorel;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

public class SectionsPagesAdapter extends FragmentPagerAdapter {
    public SectionsPagesAdapter(FragmentManager fm) {
        super(fm);
    }

    /**
     * The pager calls this only for a page whose fragment does not exist yet. Because getCount
     * returns 2, positions outside 0 and 1 are never requested.
     */
    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return new ChatsFragment();
            case 1:
                return new UsersFragment();
            default:
                return null;
        }
    }

    @Override
    public int getCount() {
        return 2;
    }

    @Override
    public CharSequence getPageTitle(int position){
        switch (position){
            case 0:
                return "Chats";
            case 1:
                return "Users";
            default: return null;
        }
    }
}
