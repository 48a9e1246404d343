// Stand-in for Google+ sign-in (play-services-plus is not served; the rest of Play services 8.4.0 is):
// Plus.API is a real Api that the real GoogleApiClient.Builder accepts, but the sign-in service is not
// on this machine, so connecting to it fails with API_UNAVAILABLE (no resolution), as an unavailable
// API does, and AccountApi has no account to name.
package com.google.android.gms.plus;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.internal.zzf;
import com.google.android.gms.common.internal.zzp;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.Set;

public final class Plus {
    public static final class PlusOptions implements Api.ApiOptions.Optional {
        private PlusOptions() {
        }
    }

    public interface Account {
        String getAccountName(GoogleApiClient googleApiClient);
    }

    public static final Api<PlusOptions> API =
            new Api<>("Plus.API", new UnavailableClientBuilder(), new Api.zzc<UnavailableClient>());

    /**
     * The Plus API never connects here, so this throws IllegalStateException, as for a client that
     * is not connected (the callers catch it and report a sign-in error).
     */
    public static final Account AccountApi = new Account() {
        @Override
        public String getAccountName(GoogleApiClient googleApiClient) {
            if (!googleApiClient.hasConnectedApi(API)) {
                throw new IllegalStateException("GoogleApiClient is not connected yet.");
            }
            return null;
        }
    };

    private Plus() {
    }

    // Play services 8.4.0's client hooks (Api.zza builds an Api.zzb client; their names are
    // obfuscated in that release). The client's connect (zza(GoogleApiClient.zza)) reports
    // API_UNAVAILABLE on the client's Looper; it offers no service, intent or binder.
    private static final class UnavailableClientBuilder
            extends Api.zza<UnavailableClient, PlusOptions> {
        @Override
        public UnavailableClient zza(Context context, Looper looper, zzf clientSettings,
                PlusOptions options, GoogleApiClient.ConnectionCallbacks callbacks,
                GoogleApiClient.OnConnectionFailedListener failedListener) {
            return new UnavailableClient(looper);
        }
    }

    private static final class UnavailableClient implements Api.zzb {
        private final Handler handler;

        UnavailableClient(Looper looper) {
            handler = new Handler(looper);
        }

        @Override
        public void zza(final GoogleApiClient.zza connectionCallback) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    connectionCallback.zza(new ConnectionResult(ConnectionResult.API_UNAVAILABLE));
                }
            });
        }

        @Override
        public void disconnect() {
        }

        @Override
        public boolean isConnected() {
            return false;
        }

        @Override
        public void zza(zzp accountAccessor, Set<Scope> scopes) {
        }

        @Override
        public boolean zzmE() {
            return false;
        }

        @Override
        public boolean zznb() {
            return false;
        }

        @Override
        public Intent zznc() {
            return null;
        }

        @Override
        public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {
        }

        @Override
        public IBinder zzoT() {
            return null;
        }
    }
}
