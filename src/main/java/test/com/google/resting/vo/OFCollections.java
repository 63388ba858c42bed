/*
 * Wraps a list of OFCollection entries behind a getter and setter; entries stays null until
 * setEntries is called.
 */
package test.com.google.resting.vo;

import java.util.List;

public class OFCollections {
    private List<OFCollection> entries; 

    public List<OFCollection> getEntries() {
        return entries;
    }

    public void setEntries(List<OFCollection> entries) {
        this.entries = entries;
    }
}
