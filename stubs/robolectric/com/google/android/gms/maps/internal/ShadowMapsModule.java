/*
 * Stand-in for the Play services maps module, the renderer behind the maps library's
 * SupportMapFragment, GoogleMap, Marker, UiSettings, Projection, CameraUpdateFactory and
 * BitmapDescriptorFactory: the module comes from the Play services app, which can't be had under
 * Robolectric (the app's host here). The library asks zzbz.zza(Context) for the module's creator;
 * while Play services count as present, this shadow answers with a plain map: the fragment's view
 * is an empty PlainMap, getMapAsync calls onMapReady on the main thread, and the map keeps the
 * camera, markers and settings the app gives it (a camera move ends with the camera-idle
 * callback, as on a device). Nothing is drawn. Registered for every run in
 * src/test/resources/robolectric.properties.
 */
package com.google.android.gms.maps.internal;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.internal.maps.zzt;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.UnaryOperator;

@Implements(className = "com.google.android.gms.maps.internal.zzbz", isInAndroidSdk = false)
public class ShadowMapsModule {

    /** The module's creator (zze): map fragments (zzc), camera updates (zze), bitmap descriptors (zzf). */
    @Implementation
    protected static zze zza(Context context) throws GooglePlayServicesNotAvailableException {
        // The same check the library makes first, with the Play services version it needs.
        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context, 13400000);
        if (status != ConnectionResult.SUCCESS) throw new GooglePlayServicesNotAvailableException(status);
        return proxy(zze.class, new Delegate() {
            @Override
            Object answer(Object self, String name, Object[] a) {
                switch (name) {
                    case "zzc": return proxy(IMapFragmentDelegate.class, new FragmentDelegate(ObjectWrapper.unwrap((IObjectWrapper) a[0])));
                    case "zze": return proxy(ICameraUpdateFactoryDelegate.class, new CameraUpdates());
                    // A bitmap descriptor stands for what it is made from (resource id, bitmap, asset, hue).
                    case "zzf": return proxy(com.google.android.gms.internal.maps.zze.class, new Delegate() {
                        @Override
                        Object answer(Object self, String name, Object[] a) {
                            return ObjectWrapper.wrap(a.length > 0 ? a[0] : "default marker");
                        }
                    });
                    default: return NONE;
                }
            }
        });
    }

    @SuppressWarnings("unchecked")
    static <T> T proxy(Class<T> type, InvocationHandler handler) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, handler);
    }

    interface Call {
        void run() throws Exception;
    }

    static void later(Call call) {
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                call.run();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    /**
     * Answers an interface's calls: answer() first; then setX(v) keeps v, getX()/isX() give it
     * back, and anything else gives the return type's default.
     */
    static class Delegate implements InvocationHandler {
        static final Object NONE = new Object();
        final Map<String, Object> values = new HashMap<>();

        Object answer(Object self, String name, Object[] a) {
            return NONE;
        }

        @Override
        public Object invoke(Object self, Method method, Object[] args) {
            String name = method.getName();
            Object[] a = args == null ? new Object[0] : args;
            Object answer = answer(self, name, a);
            if (answer != NONE) return answer;
            if (name.equals("equals")) return self == a[0];
            if (name.equals("hashCode")) return System.identityHashCode(self);
            if (name.startsWith("set") && a.length == 1) values.put(name.substring(3), a[0]);
            String key = name.replaceFirst("^(get|is)", "");
            Object value = a.length == 0 && !key.equals(name) ? values.get(key) : null;
            Class<?> type = method.getReturnType();
            return value != null || !type.isPrimitive() || type == void.class ? value : Array.get(Array.newInstance(type, 1), 0);
        }
    }

    /** A SupportMapFragment's delegate: its view is the plain map, which it hands to getMapAsync. */
    static class FragmentDelegate extends Delegate {
        final PlainMap map;

        FragmentDelegate(Context context) {
            map = new PlainMap(context);
        }

        @Override
        Object answer(Object self, String name, Object[] a) {
            switch (name) {
                case "onCreateView": return ObjectWrapper.wrap(map);
                case "getMap": return map.delegate;
                case "isReady": return true;
                case "getMapAsync": later(() -> ((zzap) a[0]).zza(map.delegate)); return null;
                default: return NONE;
            }
        }
    }

    /** Camera updates (ICameraUpdateFactoryDelegate): each is a change of the camera position. */
    static class CameraUpdates extends Delegate {
        @Override
        Object answer(Object self, String name, Object[] a) {
            UnaryOperator<CameraPosition> update;
            switch (name) {
                case "newCameraPosition": update = c -> (CameraPosition) a[0]; break;
                case "newLatLng": update = c -> new CameraPosition((LatLng) a[0], c.zoom, c.tilt, c.bearing); break;
                case "newLatLngZoom": update = c -> new CameraPosition((LatLng) a[0], (Float) a[1], c.tilt, c.bearing); break;
                case "newLatLngBounds": case "newLatLngBoundsWithSize":
                    update = c -> new CameraPosition(((LatLngBounds) a[0]).getCenter(), c.zoom, c.tilt, c.bearing); break;
                case "zoomTo": update = c -> new CameraPosition(c.target, (Float) a[0], c.tilt, c.bearing); break;
                case "zoomIn": update = c -> new CameraPosition(c.target, c.zoom + 1, c.tilt, c.bearing); break;
                case "zoomOut": update = c -> new CameraPosition(c.target, c.zoom - 1, c.tilt, c.bearing); break;
                case "zoomBy": case "zoomByWithFocus":
                    update = c -> new CameraPosition(c.target, c.zoom + (Float) a[0], c.tilt, c.bearing); break;
                default: update = c -> c; // scrollBy: pixels mean nothing on a map that draws nothing
            }
            return ObjectWrapper.wrap(update);
        }
    }

    /**
     * The plain map: the fragment's (empty) view, and through its delegate (IGoogleMapDelegate) the
     * camera, markers, map type, settings and listeners the app gives it.
     */
    public static class PlainMap extends FrameLayout {
        private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2, 0, 0);
        private final List<MarkerDelegate> markers = new ArrayList<>();
        private final Object uiSettings = proxy(IUiSettingsDelegate.class, new Delegate());
        final IGoogleMapDelegate delegate;

        PlainMap(Context context) {
            super(context);
            Delegate map = new Delegate() {
                @Override
                @SuppressWarnings("unchecked")
                Object answer(Object self, String name, Object[] a) {
                    switch (name) {
                        case "getCameraPosition": return camera;
                        case "moveCamera": case "animateCamera": case "animateCameraWithCallback":
                        case "animateCameraWithDurationAndCallback":
                            camera = ((UnaryOperator<CameraPosition>) ObjectWrapper.unwrap((IObjectWrapper) a[0])).apply(camera);
                            Object idle = values.get("OnCameraIdleListener");
                            if (idle != null) later(((zzn) idle)::onCameraIdle);
                            return null;
                        case "addMarker":
                            MarkerDelegate marker = new MarkerDelegate((MarkerOptions) a[0]);
                            markers.add(marker);
                            return proxy(zzt.class, marker);
                        case "clear": markers.clear(); return null;
                        case "getUiSettings": return uiSettings;
                        case "getProjection": return proxy(IProjectionDelegate.class, new Delegate() {
                            @Override
                            Object answer(Object self, String name, Object[] a) {
                                return name.equals("getVisibleRegion") ? visibleRegion() : NONE;
                            }
                        });
                        case "getMapAsync": later(() -> ((zzap) a[0]).zza((IGoogleMapDelegate) self)); return null;
                        default: return NONE;
                    }
                }
            };
            map.values.put("MapType", GoogleMap.MAP_TYPE_NORMAL);
            delegate = proxy(IGoogleMapDelegate.class, map);
        }

        /** What the camera shows: the view's size at the zoom (256 dp for the world at zoom 0). */
        private VisibleRegion visibleRegion() {
            double degreesPerPixel = 360 / (256 * Math.pow(2, camera.zoom) * getResources().getDisplayMetrics().density);
            double halfWidth = Math.min(getWidth() * degreesPerPixel / 2, 179.9);
            double halfHeight = getHeight() * degreesPerPixel / 2;
            LatLng t = camera.target;
            LatLng nearLeft = new LatLng(t.latitude - halfHeight, t.longitude - halfWidth);
            LatLng farRight = new LatLng(t.latitude + halfHeight, t.longitude + halfWidth);
            return new VisibleRegion(nearLeft, new LatLng(nearLeft.latitude, farRight.longitude),
                    new LatLng(farRight.latitude, nearLeft.longitude), farRight, new LatLngBounds(nearLeft, farRight));
        }

        public CameraPosition getCamera() {
            return camera;
        }

        /** Where the visible markers are. */
        public List<LatLng> getMarkerPositions() {
            List<LatLng> out = new ArrayList<>();
            for (MarkerDelegate m : markers) if (Boolean.TRUE.equals(m.values.get("Visible"))) out.add((LatLng) m.values.get("Position"));
            return out;
        }

        /** A marker (zzt): its place, title and visibility, kept; zzj is its equals and hashCode. */
        class MarkerDelegate extends Delegate {
            MarkerDelegate(MarkerOptions options) {
                values.put("Position", options.getPosition());
                values.put("Title", options.getTitle());
                values.put("Snippet", options.getSnippet());
                values.put("Visible", options.isVisible());
            }

            @Override
            Object answer(Object self, String name, Object[] a) {
                switch (name) {
                    case "remove": markers.remove(this); return null;
                    case "zzj": return a.length == 0 ? System.identityHashCode(self) : (Object) (self == a[0]);
                    default: return NONE;
                }
            }
        }
    }
}
