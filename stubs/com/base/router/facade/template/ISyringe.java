/*
 * Stand-in for the router's injector type, implemented by the generated $$Router$$Autowired classes.
 */
package com.base.router.facade.template;

public interface ISyringe {
    void inject(Object target);
}
