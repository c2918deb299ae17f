// Stand-in for ConvenientBanner's CBViewHolderCreator (banner.ecar.com.ecarbannerlib.holder): makes a Holder per page.
package banner.ecar.com.ecarbannerlib.holder;

public interface CBViewHolderCreator<H> {
    H createHolder();
}
