/*
 * Builds the shared objects the client works with: the policy and profile stores, the account and
 * shop repositories, shop preferences, tunnel control and an installed-apps lister. The
 * constructor takes the core pieces, while the five mutable repository fields start on their
 * No-prefixed sources. create builds everything from the application context and then, inside
 * apply, points those five fields at one shared AccountApi.
 */
package net.veldevel.android

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.ApplicationInfo
import net.veldevel.android.account.AccountApi
import net.veldevel.android.account.AccountRepository
import net.veldevel.android.account.AccountStore
import net.veldevel.android.account.DevicesRepository
import net.veldevel.android.account.FavouritesRepository
import net.veldevel.android.account.NoDevices
import net.veldevel.android.account.NoFavourites
import net.veldevel.android.account.NoProfile
import net.veldevel.android.account.NoUsage
import net.veldevel.android.account.ProfileRepository
import net.veldevel.android.account.UsageRepository
import net.veldevel.android.subscription.ShopRepository
import net.veldevel.android.update.NoReleases
import net.veldevel.android.update.ReleaseRepository
import net.veldevel.android.vpn.AndroidTunnelControl
import net.veldevel.android.vpn.TunnelControl

class ClientDependencies(
    val policy: PolicyStore,
    val profiles: ProfileVault,
    val accounts: AccountRepository,
    val shop: ShopRepository,
    val shopPreferences: SharedPreferences,
    val tunnel: TunnelControl,
    val installedApps: () -> List<InstalledApp>
) {
    /**
     * These are settable so that an instance built through the constructor keeps these defaults
     * until someone assigns a replacement; create replaces all five.
     */
    var releases: ReleaseRepository = ReleaseRepository(NoReleases)
    var usage: UsageRepository = UsageRepository(NoUsage)
    var devices: DevicesRepository = DevicesRepository(NoDevices)
    var favourites: FavouritesRepository = FavouritesRepository(NoFavourites)
    var profile: ProfileRepository = ProfileRepository(NoProfile)

    companion object {
        /** Production wiring backed by the account API. */
        fun create(context: Context): ClientDependencies {
            // The application context is used so that these long-lived stores and repositories do
            // not hold on to a shorter-lived context such as an Activity.
            val app = context.applicationContext
            // This one AccountApi instance feeds the account and shop repositories and all five
            // repositories assigned below.
            val api = AccountApi(app)
            return ClientDependencies(
                policy = PolicyStore(app),
                profiles = ProfileVault(app),
                accounts = AccountRepository(api, AccountStore(app)),
                shop = ShopRepository(api),
                shopPreferences = app.getSharedPreferences("shop", Context.MODE_PRIVATE),
                tunnel = AndroidTunnelControl(app),
                installedApps = { loadInstalledApps(app) }
            ).apply {
                // These are assigned after construction because they are not constructor
                // parameters; apply runs on the new instance before create returns it.
                releases = ReleaseRepository(api)
                usage = UsageRepository(api)
                devices = DevicesRepository(api)
                favourites = FavouritesRepository(api)
                profile = ProfileRepository(api)
            }
        }

        /**
         * Installed apps other than this one, one entry per package,
         * sorted case-insensitively by label.
         */
        private fun loadInstalledApps(app: android.content.Context): List<InstalledApp> {
            val packageManager = app.packageManager
            // Flag 0 requests no extra metadata, and which packages appear depends on the package
            // visibility the app is granted. The app's own package is dropped before distinctBy,
            // which keeps the first entry for a repeated name.
            return packageManager.getInstalledApplications(0)
                .map { info ->
                    // Only never-updated system apps without a launcher entry count as system.
                    val isSystem =
                        (info.flags and ApplicationInfo.FLAG_SYSTEM) != 0 &&
                            (info.flags and ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == 0 &&
                            packageManager.getLaunchIntentForPackage(info.packageName) == null
                    InstalledApp(
                        name = info.loadLabel(packageManager).toString(),
                        packageName = info.packageName,
                        system = isSystem
                    )
                }
                .filterNot { it.packageName == app.packageName }
                .distinctBy { it.packageName }
                .sortedBy { it.name.lowercase() }
        }
    }
}
