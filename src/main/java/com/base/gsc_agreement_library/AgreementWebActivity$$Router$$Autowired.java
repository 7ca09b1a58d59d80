/*
 * Copies the "url" intent extra into an AgreementWebActivity's url field, and also fetches a
 * SerializationService from the Router singleton. If the patch proxy handles the call, nothing is
 * injected.
 */
package com.base.gsc_agreement_library;

import com.base.autopathbase.ChangeQuickRedirect;
import com.base.router.facade.service.SerializationService;
import com.base.router.facade.template.ISyringe;
import com.base.router.launcher.Router;
import com.calvalio.cobbler.patch.PatchProxy;

public class AgreementWebActivity$$Router$$Autowired implements ISyringe {
    public static ChangeQuickRedirect changeQuickRedirect;

    public SerializationService serializationService;

    @Override
    public void inject(Object target) {
        if (PatchProxy.proxy(new Object[]{target}, this, changeQuickRedirect, false, 2170, new Class[]{Object.class}, void.class).isSupported) {
            return;
        }
        serializationService = Router.getInstance().navigation(SerializationService.class);
        // The target must be an AgreementWebActivity; anything else throws ClassCastException.
        AgreementWebActivity substitute = (AgreementWebActivity) target;
        // The field keeps its current value when there are no extras, or when the extras have no
        // "url" key.
        substitute.url = substitute.getIntent().getExtras() == null ? substitute.url : substitute.getIntent().getExtras().getString("url", substitute.url);
    }
}
