/*
 * Response wrapper carrying one Address, given at construction and replaceable through
 * setSearchDetail.
 */
package unnamed;

public class SearchDetailHolder extends BaseResponse {

    private Address searchDetail;

    public SearchDetailHolder(Address searchDetail) {
        this.searchDetail = searchDetail;
    }

    public Address getSearchDetail() {
        return searchDetail;
    }

    public void setSearchDetail(Address searchDetail) {
        this.searchDetail = searchDetail;
    }
}
