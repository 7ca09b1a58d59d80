/*
 * Holds one mutable button status. update replaces it, and reset returns it to
 * GSAutoEstablishButtonStatusResume whatever the constructor was given.
 */
package com.base.flotingplot.model;

import com.base.autopathbase.ChangeQuickRedirect;
import com.base.flotingplot.GSAutoEstablishButtonStatus;

public class GSAutoEstStatusModel {

    public static ChangeQuickRedirect changeQuickRedirect;

    private GSAutoEstablishButtonStatus status;

    public GSAutoEstStatusModel(GSAutoEstablishButtonStatus status) {
        this.status = status;
    }

    public GSAutoEstablishButtonStatus getStatus() {
        return status;
    }

    public void update(GSAutoEstablishButtonStatus status){
        this.status = status;
    }

    public void reset(){
        this.status = GSAutoEstablishButtonStatus.GSAutoEstablishButtonStatusResume;
    }
}
