/*
 * Injects route arguments into a LimitPayActivity: inject fetches the serialization service from
 * the Router and copies the "message" string extra into the activity's field.
 */
package com.calvalio.limit_pay;

import com.base.autopathbase.ChangeQuickRedirect;
import com.base.router.facade.service.SerializationService;
import com.base.router.facade.template.ISyringe;
import com.base.router.launcher.Router;
import com.calvalio.cobbler.patch.PatchProxy;

public class LimitPayActivity$$Router$$Autowired implements ISyringe {

    public static ChangeQuickRedirect changeQuickRedirect;
    public SerializationService serializationService;

    @Override
    public void inject(Object target) {
        if (PatchProxy.proxy(new Object[]{target}, this, changeQuickRedirect, false, 15998, new Class[]{Object.class}, Void.TYPE).isSupported) {
            return;
        }
        serializationService = Router.getInstance().navigation(SerializationService.class);
        LimitPayActivity substitute = (LimitPayActivity) target;
        // With no extras, or no "message" key, the field keeps whatever value it already held,
        // since that value is also the getString default.
        substitute.message = substitute.getIntent().getExtras() == null ? substitute.message : substitute.getIntent().getExtras().getString("message", substitute.message);
    }

}
