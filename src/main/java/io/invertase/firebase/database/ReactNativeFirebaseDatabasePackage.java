/*
 * Gives React Native the NativeRNFBTurboDatabaseOnDisconnect turbo module by its name.
 */
package io.invertase.firebase.database;

import com.facebook.fbreact.specs.NativeRNFBTurboDatabaseOnDisconnectSpec;
import com.facebook.react.BaseReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.module.model.ReactModuleInfo;
import com.facebook.react.module.model.ReactModuleInfoProvider;

import java.util.Collections;

/**
 * React Native asks the package for modules by name. Only the on-disconnect module is known; any
 * other name gets null.
 */
public class ReactNativeFirebaseDatabasePackage extends BaseReactPackage {

  @Override
  public NativeModule getModule(String name, ReactApplicationContext reactContext) {
    if (NativeRNFBTurboDatabaseOnDisconnectSpec.NAME.equals(name)) {
      return new NativeRNFBTurboDatabaseOnDisconnect(reactContext);
    }
    return null;
  }

  @Override
  public ReactModuleInfoProvider getReactModuleInfoProvider() {
    String name = NativeRNFBTurboDatabaseOnDisconnectSpec.NAME;
    // The last flag marks the module as a turbo module; the others leave it replaceable by no
    // other package and created only when first asked for.
    return () -> Collections.singletonMap(name, new ReactModuleInfo(
      name, NativeRNFBTurboDatabaseOnDisconnect.class.getName(), false, false, false, true));
  }
}
