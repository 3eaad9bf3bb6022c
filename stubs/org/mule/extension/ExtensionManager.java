// Stand-in for Mule's extensions API, which no registry serves: Mule's core loads this type and
// calls none of its members here.
package org.mule.extension;

public interface ExtensionManager {
}
