/*
 * Shows merchants as markers on a Google map, keeps the merchant list in step with a network
 * request and the local database, and shows an info panel for the tapped marker. onCreate prepares
 * the services and the location client, onActivityCreated loads cached merchants and asks for the
 * map, and onMapReady sets the map up, places markers and may start a network fetch whose parsed
 * result rebuilds the markers. merchMarkerMap ties each marker to its merchant, while
 * lastMarkerSelected, markerClicked and placingMarkers carry the selection state shared by the
 * click handlers. The location client connects in onResume and disconnects in onPause, and
 * onConnected moves the camera to the user or to a requested merchant.
 */
package com.bramero.olivacardusers.fragments;

import android.app.Activity;
import android.content.IntentSender;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.Log;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.bramero.olivacardusers.R;
import com.bramero.olivacardusers.activities.MainActivity;
import com.bramero.olivacardusers.model.Address;
import com.bramero.olivacardusers.model.CustomTypefaceSpan;
import com.bramero.olivacardusers.model.Merchant;
import com.bramero.olivacardusers.model.UserInfo;
import com.bramero.olivacardusers.utils.Constants;
import com.bramero.olivacardusers.utils.DataService;
import com.bramero.olivacardusers.utils.Dialogs;
import com.bramero.olivacardusers.utils.Fonts;
import com.bramero.olivacardusers.utils.NetworkRequests;
import com.bramero.olivacardusers.utils.Utils;
import com.bramero.olivacardusers.utils.VolleyRequestQueue;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShowMapFragment extends Fragment implements OnMapReadyCallback, GoogleMap.OnMarkerClickListener, GoogleMap.OnMapClickListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,  LocationListener {

    /**
     * Static, so a later instance of this fragment sees the view left by an earlier one;
     * onCreateView detaches it from its old parent and returns it unchanged if inflation fails.
     */
    private static View view;
    /**
     * Request code passed to startResolutionForResult when Google Play services can resolve a
     * connection failure.
     */
    private static final int CONNECTION_FAILURE_RESOLUTION_REQUEST = 9000;

    private DataService dataService;
    private VolleyRequestQueue volleyRequestQueue;
    private RuntimeExceptionDao<Merchant, Integer> merchantsDao;
    private RuntimeExceptionDao<Address, Integer>  addressesDao;

    private Activity mActivity;
    private Dialogs dialogs;
    private Fonts fonts;
    private UserInfo userInfo;
    /**
     * True from onCreate until the first merchant response is parsed; onMapReady starts a network
     * fetch only while it is true, so a map delivered again to the same instance reuses the stored
     * list.
     */
    private boolean refresh;
    /**
     * True while markers are being rebuilt; onMarkerClick and onMapClick ignore taps during that
     * time.
     */
    private boolean placingMarkers;

    /**
     * Merchant of the most recently tapped marker, read by the info panel click to open its detail
     * screen.
     */
    private Merchant aMerchant;
    private boolean markerClicked;
    /**
     * Guard so the info panel click handler does not re-enter while it is opening the detail
     * screen.
     */
    private boolean buttonlocked;

    private View mapInfoLL;
    public TextView infoTitle;
    public TextView infoSubTitle;
    public ImageView infoImage;

    /**
     * One entry per address, not per merchant: a merchant with three addresses gets three markers
     * that all map to the same Merchant.
     */
    HashMap<Marker, Merchant> merchMarkerMap;
    /**
     * Marker and merchant whose merchant_id matches centerMerchant after the last marker rebuild,
     * or null when none matches.
     */
    Map.Entry<Marker, Merchant> entrypoint;

    // Location
    private LocationRequest mLocationRequest;
    private Marker lastMarkerSelected;
    /**
     * When true, onConnected may move the camera to the user's location; opening a detail screen
     * sets it false, and detach and destroy set it back to true.
     */
    public Boolean centerMap = true;
    private GoogleApiClient mGoogleApiClient;
    public double mLatitude, mLongitude;
    /**
     * Starts at fixed coordinates and is replaced by handleNewLocation once a location arrives.
     */
    public LatLng mLatLng;

    private Location mLocation;

    // map to refresh
    public List<Merchant> merchantList;
    private GoogleMap mMap;
    /**
     * Merchant id that placeMarkers looks for, so it only takes effect if set before markers are
     * placed.
     */
    private String centerMerchant;

    public void setCenterMerchant(String merch_id){
        centerMerchant = merch_id;
    }

    public ShowMapFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed so the host calls onCreateOptionsMenu for this fragment.
        setHasOptionsMenu(true);

        this.mActivity = this.getActivity();
        this.dataService = DataService.getInstance(this.mActivity);
        this.merchantsDao = this.dataService.getMerchantsDao();
        this.addressesDao = this.dataService.getAddressesDao();

        this.dialogs = Dialogs.getInstance(this.mActivity);
        this.fonts = Fonts.getInstance(this.mActivity);
        this.volleyRequestQueue = VolleyRequestQueue.getInstance(this.mActivity);

        this.refresh = true;

        // Init Map Variables
        merchMarkerMap = new HashMap<>();
        // Start position kept until a real location is received.
        mLatLng = new LatLng(41.3850639, 2.1734034999999494);
        markerClicked = false;
        buttonlocked = false;
        placingMarkers = false;

        //LocationRequest
        mLocationRequest = LocationRequest.create()
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                .setInterval(100000);

        // Built here but only connected in onResume and disconnected in onPause; the location
        // request above (high accuracy, 100000 ms, i.e. 100 s) is used only when no last known
        // location exists.
        mGoogleApiClient = new GoogleApiClient.Builder(mActivity)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The shared static view may still be attached to the container of an earlier instance,
        // and Android refuses to add a view that already has a parent, so it is removed first.
        if (view != null) {
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null)
                parent.removeView(view);
        }
        try {
            // attachToRoot is false because the fragment manager adds the returned view to the
            // container itself.
            view = inflater.inflate(R.layout.fragment_map, container, false);
            // Info Layout
            mapInfoLL = view.findViewById(R.id.map_info);
            // The panel starts hidden; toggleInfo shows it only while a marker is selected.
            if( mapInfoLL != null){
                mapInfoLL.setVisibility(View.GONE);
            }
            // Init txt infos
            infoTitle = (TextView) view.findViewById(R.id.info_title);
            infoSubTitle = (TextView) view.findViewById(R.id.info_subTitle);
            infoImage = (ImageView) view.findViewById(R.id.info_icon);

            // Strings to be swappables
            ViewCompat.setTransitionName(infoTitle, "detailTitlemap");
            // Transition names let shared-element transitions match these views with views of the
            // same names elsewhere.
            ViewCompat.setTransitionName(infoImage, "detailImagemap");
            ViewCompat.setTransitionName(infoSubTitle, "detailPointsmap");

            //Typefaces
            infoTitle.setTypeface(fonts.getQuickSandBold());
            infoSubTitle.setTypeface(fonts.getPtSans());


        } catch (InflateException e) {
            /* map is already there, just return view as it is */
        }

        return view;
    }


    /**
     * Called when the Activity is created. Sets the title and requests the GoogleMap.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        SpannableString s = new SpannableString(this.mActivity.getString(R.string.mapOptions));
        // The custom typeface span covers the whole title string, from 0 to its length.
        s.setSpan(new CustomTypefaceSpan(this.fonts.getQuickSand()), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        this.mActivity.setTitle(s);

        entrypoint = null;

        this.userInfo = this.dataService.getUserInfo();
        // Uses the in-memory list if it has merchants; otherwise reads all rows from the database
        // and stores them back in the data service cache.
        merchantList = dataService.getMerchants();

        if(merchantList.isEmpty()){
            merchantList = this.merchantsDao.queryForAll();
            this.dataService.setMerchants(merchantList);
        }

        MixpanelAPI mixpanel = MixpanelAPI.getInstance(this.mActivity, this.getString(R.string.mixpanel_api));
        mixpanel.track("Fragment Map");

        // Getting GoogleMap object from the fragment
        FragmentManager fm = getChildFragmentManager();
        // The map lives in the child fragment manager; if none exists yet a new SupportMapFragment
        // is put in the map container, and getMapAsync later calls onMapReady.
        SupportMapFragment mapFragment = (SupportMapFragment) fm.findFragmentById(R.id.map);

        // Try to obtain the map from the SupportMapFragment.
        if (mapFragment == null) {
            mapFragment = SupportMapFragment.newInstance();
            fm.beginTransaction().replace(R.id.map, mapFragment).commit();
        }
        // Getting GoogleMap Asynchronously
        mapFragment.getMapAsync(this);
    }

    /**
     * Gives the last selected marker its normal icon again, then clears the selection state.
     */
    private void cleanMarkers(){
        if(lastMarkerSelected != null){
            Merchant lastMerch = merchMarkerMap.get(lastMarkerSelected);
            int iconResource = Utils.getIconResourceFromCategory(lastMerch.category, Constants.TYPE_MARKER, lastMerch.mode);
            lastMarkerSelected.setIcon(BitmapDescriptorFactory.fromResource(iconResource));
        }
        cleanMarkersDestroy();
    }

    /**
     * Clears selection state only and leaves marker icons alone, for use when the map view is
     * going away.
     */
    private void cleanMarkersDestroy(){

        lastMarkerSelected = null;
        markerClicked = false;
    }

    MenuItem refresh_logo;
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // Removes items added by others before inflating this fragment's own menu.
        menu.clear();
        inflater.inflate(R.menu.menu_clear_transparent, menu);
        // Kept so its action view can show a progress spinner during a refresh; success, error and
        // placeMarkers set it back to null.
        this.refresh_logo = menu.findItem(R.id.action_blank);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {

            // Starts a network fetch of the merchants.
            case R.id.action_refresh:
                refreshMerchants();
                break;

            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    /**
     * Passes the response array to parseMerchantsArray on success.
     */
    private Response.Listener<JSONArray> getMerchantsSuccesHandler() {
        return new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                parseMerchantsArray(response);
            }
        };
    }

    /**
     * Stops the spinner on any error; a 401 response additionally shows a session-end dialog whose
     * button sends the user to sign-in.
     */
    private Response.ErrorListener getMerchantsErrorHandler() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                if(refresh_logo != null){
                    refresh_logo.setActionView(null);
                }

                if((error.networkResponse != null) && (error.networkResponse.statusCode == 401)){
                    Button okbutton = ((Button) dialogs.showUnauthorizedDialog("DIALOG_SESSION_END").findViewById(R.id.persoDialogDismissButton));
                    okbutton.setOnClickListener(new View.OnClickListener(){
                        public void onClick(View v){
                            ((MainActivity) mActivity).goToSignIn();
                        }
                    });
                }
            }
        };
    }

    /**
     * Rebuilds stored merchants from the response: when the response count differs from the cached
     * list, for example 12 objects against 10 cached, all merchant and address rows and caches are
     * wiped first; with equal counts nothing is deleted and each object still goes through
     * parseMerchant. An element that fails to parse is logged and skipped. The list is then
     * reloaded from the database and the markers replaced.
     */
    private void parseMerchantsArray(JSONArray merchantsArray){

        this.dataService.getAllAddresses();

        if(merchantsArray.length() != merchantList.size()){
            List<Merchant> merchs = this.merchantsDao.queryForAll();
            this.merchantsDao.delete(merchs);
            this.dataService.setMerchants(new ArrayList<Merchant>());

            List<Address> addrss = this.addressesDao.queryForAll();
            this.addressesDao.delete(addrss);
            this.dataService.setAddressesList(new ArrayList<Address>());
        }

        for (int i=0; i<merchantsArray.length(); i++) {

            // Get Details of each merchant
            try {
                JSONObject merchantObject = merchantsArray.getJSONObject(i);
                this.dataService.parseMerchant(merchantObject);

            } catch (JSONException | SQLException e) {
                e.printStackTrace();
            }
        }

        // Prevents a later onMapReady in this instance from fetching again.
        refresh = false;
        merchantList = this.merchantsDao.queryForAll();
        this.dataService.setMerchants(merchantList);

        // The response can arrive after the fragment has left the screen; the database is updated
        // either way, but markers are only rebuilt while it is attached.
        if (this.isFragmentUIActive()){
            placeMarkers();
            if(refresh_logo != null){
                refresh_logo.setActionView(null);
            }
        }
    }

    // -----------------------------------------------------------------
    // Refresh the merchants info from the API
    private void refreshMerchants(){

        if(refresh_logo != null){
            // Shows the spinner until the response or error handler clears it.
            refresh_logo.setActionView(R.layout.actionbar_indeterminate_progress);
        }

        // Uses the client id and access token from userInfo, which onActivityCreated loads before
        // the map request that leads here.
        Request request = NetworkRequests.getMerchantsMap(this.userInfo.client_id, this.userInfo.access_token, this.getMerchantsSuccesHandler(), this.getMerchantsErrorHandler());
        this.volleyRequestQueue.addToRequestQueue(request);
    }

    // -----------------------------------------------------------------

    @Override
    public void onMapClick(LatLng latLng) {
        // A map tap ends the selection: the previous marker gets its normal icon and toggleInfo
        // hides the panel.
        markerClicked = false;

        if(lastMarkerSelected != null && !placingMarkers){
            Merchant lastMerch = merchMarkerMap.get(lastMarkerSelected);
            // The selected marker may no longer be in the map after markers were re-placed
            if (lastMerch != null) {
                int iconResource = Utils.getIconResourceFromCategory(lastMerch.category, Constants.TYPE_MARKER, lastMerch.mode);
                lastMarkerSelected.setIcon(BitmapDescriptorFactory.fromResource(iconResource));
            }

        }
        toggleInfo();
    }

    /**
     * Panel visibility follows markerClicked: shown when true, hidden when false.
     */
    private void toggleInfo(){

        if(markerClicked){
            if (mapInfoLL != null){
                mapInfoLL.setVisibility(View.VISIBLE);
            }
        }
        else{
            if (mapInfoLL != null){
                mapInfoLL.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns true to consume the tap, so the map's default marker behaviour does not run.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {

        if (!placingMarkers){
            // Looks up the merchant for the tapped marker and keeps it for the panel click.
            aMerchant = merchMarkerMap.get(marker);

            markerClicked = true;
            toggleInfo();

            if(lastMarkerSelected != null){

                Merchant lastMerch = merchMarkerMap.get(lastMarkerSelected);

                // The previous marker may have been removed by a rebuild and so be absent from the
                // map, in which case its icon is left alone.
                if ( lastMerch != null ){
                    try {
                        int iconResource = Utils.getIconResourceFromCategory(lastMerch.category, Constants.TYPE_MARKER, lastMerch.mode);
                        lastMarkerSelected.setIcon(BitmapDescriptorFactory.fromResource(iconResource));

                    }
                    catch(Exception e ){
                        e.printStackTrace();
                    }
                }
            }

            // The selected marker icon marks the tapped marker; the round image is shown in the
            // info panel.
            int iconResource = Utils.getIconResourceFromCategory(aMerchant.category, Constants.TYPE_MARKER_SELECTED, aMerchant.mode);
            marker.setIcon(BitmapDescriptorFactory.fromResource(iconResource));

            lastMarkerSelected = marker;

            this.infoTitle.setText(aMerchant.name);

            // In credeem mode points are parsed as a number and floored, e.g. "12.7" is shown as
            // 12; other modes show the points text as stored.
            if (aMerchant.mode.equals("credeem")){
                this.infoSubTitle.setText(""+ (int) Math.floor(Double.parseDouble(aMerchant.points)));
            }
            else{
                this.infoSubTitle.setText(""+ aMerchant.points);
            }

            // The panel image is the round variant of the merchant's category icon.
            int infoimageresource = Utils.getIconResourceFromCategory(aMerchant.category, Constants.TYPE_ROUND_IMAGE, aMerchant.mode);
            this.infoImage.setImageBitmap(BitmapFactory.decodeResource(getResources(), infoimageresource));
        }

        return true;
    }

    // place all merchants from the API markers in the Map
    private void placeMarkers(){
        // Removes every old marker, then adds one marker per address of each merchant with its
        // category icon. Afterwards it looks for centerMerchant and, if found, selects that marker
        // and moves the camera to it.
        placingMarkers = true;

        for (Marker marker : merchMarkerMap.keySet()) {
            marker.remove();
        }
        merchMarkerMap = new HashMap<>();

        // re create the Markers
        for (Merchant merch : merchantList){

            List<Address> addresses = merch.getAddresses();
            for(Address address : addresses) {
                LatLng aLatLng = new LatLng(address.lat, address.lng);
                int iconResource = Utils.getIconResourceFromCategory(merch.category, Constants.TYPE_MARKER, merch.mode);

                // mMap must already be set, as it is once onMapReady has run.
                Marker marker = mMap.addMarker(new MarkerOptions().position(aLatLng).icon(BitmapDescriptorFactory.fromResource(iconResource)));
                merchMarkerMap.put(marker, merch);
            }
        }

        // Reset before selecting the entry merchant, because changeEntryMerchant goes through
        // onMarkerClick, which ignores taps while this is true.
        placingMarkers = false;

        retrieveEntryPoint(centerMerchant);

        if(entrypoint != null) {
            changeEntryMerchant();
            moveLocationEntryMerchant();
        }

        if(refresh_logo != null){
            refresh_logo.setActionView(null);
        }
    }

    // -----------------------------------------------------------------
    // Configuration and initialization of Map
    private void setUpMap(){

        // Showing the user's location on the map requires location permission to have been
        // granted.
        mMap.setMyLocationEnabled(true);
        mMap.getUiSettings().setZoomControlsEnabled(true);

        mMap.setOnMapClickListener(this);
        mMap.setOnMarkerClickListener(this);

        // Brings the panel in line with markerClicked, which onResume derived from the current
        // selection.
        toggleInfo();
        addListeners();

        // Place Markers in the Map
        placeMarkers();

    }

    /**
     * mapInfoLL must be non-null here. A panel tap opens the detail screen for aMerchant, sets
     * centerMap false so the camera is not pulled back to the user, and keeps markerClicked true
     * so the panel stays open.
     */
    private void addListeners() {


        mapInfoLL.setOnClickListener(new View.OnClickListener() {
                                         @Override
                                         public void onClick(View v) {
                                             // buttonlocked is set and cleared within the same
                                             // call, skipping a tap that arrives while one is
                                             // already being handled.
                                             if (!buttonlocked) {
                                                 buttonlocked = true;

                                                 centerMap = false;
                                                 markerClicked = true;
                                                 ((MainActivity) mActivity).goToDetail(aMerchant, "map");
                                                 buttonlocked = false;
                                             }
                                         }
                                     }

        );

    }


    @Override
    public void onDetach(){
        super.onDetach();
        // Lets the next connection centre the map on the user again.
        centerMap = true;
    }

    @Override
    public void onDestroyView(){
        centerMap = true;
        // Clears only the selection fields; the markers belong to the map that is being destroyed.
        cleanMarkersDestroy();
        super.onDestroyView();
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onDestroy(){
        centerMap = true;
        // Restores the selected marker's normal icon before clearing the selection.
        cleanMarkers();
        super.onDestroy();

    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onResume() {

        super.onResume();
        // The panel shows again after resuming if a marker is still selected; connecting the
        // client then leads to onConnected.
        markerClicked=(lastMarkerSelected != null);
        // Connect the client.
        mGoogleApiClient.connect();
    }


    @Override
    public void onPause() {
        super.onPause();
        // Syncs panel visibility with markerClicked as the fragment pauses.
        toggleInfo();

        // Location updates are only removed, and the client only disconnected, when the client is
        // connected.
        if (mGoogleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(
                    mGoogleApiClient, this);
            mGoogleApiClient.disconnect();
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
            Log.i("connections", "Location services connected.");

            // The last known location can be null; then periodic updates are requested and
            // onLocationChanged records them without moving the camera.
            mLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);

            if (mLocation == null) {
                LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);

            }
            else {
                handleNewLocation(mLocation);
                // The camera follows the user only when no entry merchant was requested; otherwise
                // the entry merchant takes priority over the current location. A map that is not
                // delivered yet is not moved.
                if( centerMap && mLatLng != null && mMap != null && this.isFragmentUIActive() && entrypoint == null){
                   movetoNewLocation(mLatLng);
                }
                else if( entrypoint != null ){
                    // An entry merchant overrides centerMap, so the camera goes to that merchant.
                    moveLocationEntryMerchant();
                }
            }
    }

    /**
     * Stores the location both as separate coordinates and as the LatLng used for camera moves.
     */
    private void handleNewLocation(Location mLocation) {
        mLatitude = mLocation.getLatitude();
        mLongitude = mLocation.getLongitude();
        mLatLng = new LatLng(mLatitude, mLongitude);

    }

    private void movetoNewLocation(LatLng loc){

        // Animates to the location at zoom level 17.
        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(loc, 17));
    }

    /**
     * Linear scan over the marker map, keeping the first entry whose merchant_id equals merch_id.
     * With several addresses for that merchant, which marker is found depends on HashMap order; a
     * null merch_id matches nothing and leaves entrypoint null.
     */
    public void retrieveEntryPoint(String merch_id){
        entrypoint = null;
        if( merchMarkerMap.size() > 0) {
            for (Map.Entry<Marker, Merchant> entry : merchMarkerMap.entrySet()) {
                if (entry.getValue().merchant_id.equals(merch_id)){
                    entrypoint = entry;
                    break;
                }
            }
        }
    }

    /**
     * Reuses the marker tap path, so the entry merchant gets the selected icon and the info panel.
     */
    private void changeEntryMerchant(){
        onMarkerClick( entrypoint.getKey());
    }

    private void moveLocationEntryMerchant(){

        // Moves to the merchant's first address at zoom 20; an entry only exists for a marker made
        // from an address, so that first address is present.
        LatLng loc = new LatLng(entrypoint.getValue().getAddresses().get(0).lat, entrypoint.getValue().getAddresses().get(0).lng);
        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(loc, 20));

    }

    @Override
    public void onLocationChanged(Location location){
        // Records the position only; the camera is not moved here.
        handleNewLocation(location);
    }

    @Override
    public void onConnectionSuspended(int cause) {
        Log.i("connections", "Location services connected.");
        Log.i("maps", "GoogleApiClient connection has been suspend");
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // Shows a toast and, when Play services offer a resolution, starts it with
        // CONNECTION_FAILURE_RESOLUTION_REQUEST; otherwise only the error code is logged.
        Toast.makeText(mActivity, "GoogleApiClient connection has failed", Toast.LENGTH_SHORT).show();
        Log.i("connection", "GoogleApiClient connection has failed");
        /*
         * Google Play services can resolve some errors it detects.
         * If the error has a resolution, try sending an Intent to
         * start a Google Play services activity that can resolve
         * error.
         */
        if (connectionResult.hasResolution()) {
            try {
                // Start an Activity that tries to resolve the error
                connectionResult.startResolutionForResult(mActivity, CONNECTION_FAILURE_RESOLUTION_REQUEST);
            } catch (IntentSender.SendIntentException e) {
                e.printStackTrace();
            }
        }
        else {
            Log.i("maps", "Location services connection failed with code " + connectionResult.getErrorCode());
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {

        // Markers from the cached list are placed at once in setUpMap, then replaced when a
        // fetched response is parsed, if refresh is still true.
        this.mMap = googleMap;
        this.setUpMap();
        if(refresh){
            refreshMerchants();
        }
    }

    /**
     * True only while the fragment is added, not detached and not being removed.
     */
    public boolean isFragmentUIActive(){
        if (this.isAdded() && !this.isDetached() && !this.isRemoving()){
            return  true;
        }
        else{
            return  false;
        }
    }
}
