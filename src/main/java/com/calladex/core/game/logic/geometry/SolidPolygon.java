package com.calladex.core.game.logic.geometry;

import android.location.Location;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LinearRing;
import com.vividsolutions.jts.geom.MultiPoint;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.Polygon;

/**
 * Convex or concave solid of coordinates. This class enables the creation of a polygon consisting of 16 sides
 * around every known position, and the consecutive creation of a convex hull based out of all of these polygons.
 */
public class SolidPolygon extends Polygon {

	/** Serial version UID. */
	private static final long serialVersionUID = 1L;
	
	/** Lookup table to scale the lat/lon coordinates to linear values. Every lat (index % 2 == 0) has a lon
		below it (index % 2 == 1). */
	private static final double[] latlonTable = {
		1842.9, 1855.32, 1842.91, 1855.04, 1842.93, 1854.2, 1842.96, 1852.8, 1842.99,
		1850.84, 1843.05, 1848.31, 1843.11, 1845.23, 1843.18, 1841.59, 1843.26, 1837.39,
		1843.36, 1832.63, 1843.46, 1827.32, 1843.58, 1821.46, 1843.7, 1815.04, 1843.84,
		1808.08, 1843.99, 1800.57, 1844.14, 1792.51, 1844.31, 1783.91, 1844.49, 1774.76,
		1844.67, 1765.08, 1844.87, 1754.87, 1845.07, 1744.12, 1845.28, 1732.84,
		1845.5, 1721.04, 1845.73, 1708.71, 1845.97, 1695.86, 1846.21, 1682.5, 1846.47,
		1668.63, 1846.73, 1654.25, 1846.99, 1639.36, 1847.26, 1623.98, 1847.54, 1608.1,
		1847.82, 1591.74, 1848.11, 1574.89, 1848.41, 1557.55, 1848.71, 1539.75, 1849.01,
		1521.47, 1849.32, 1502.73, 1849.63, 1483.53, 1849.94, 1463.87, 1850.26,
		1443.77, 1850.58, 1423.23, 1850.9, 1402.25, 1851.22, 1380.85, 1851.55,
		1359.02, 1851.87, 1336.77, 1852.2, 1314.11, 1852.52, 1291.05, 1852.85, 1267.6,
		1853.17, 1243.76, 1853.5, 1219.53, 1853.82, 1194.93, 1854.14, 1169.96, 1854.46,
		1144.63, 1854.77, 1118.95, 1855.08, 1092.93, 1855.39, 1066.57, 1855.7,
		1039.88, 1856.0, 1012.87, 1856.29, 985.55, 1856.59, 957.92, 1856.87, 930.0, 1857.15,
		901.79, 1857.43, 873.3, 1857.69, 844.55, 1857.96, 815.53, 1858.21, 786.26, 1858.46, 756.75,
		1858.7, 727.0, 1858.93, 697.03, 1859.15, 666.84, 1859.37, 636.44, 1859.57,
		605.85, 1859.77, 575.07, 1859.96, 544.11, 1860.14, 512.99, 1860.31,
		481.7, 1860.47, 450.26, 1860.61, 418.69, 1860.75, 386.99, 1860.88, 355.16, 1861.0,
		323.22, 1861.11, 291.19, 1861.2, 259.06, 1861.29, 226.86, 1861.36, 194.58, 1861.42,
		162.24, 1861.47, 129.85, 1861.51, 97.43, 1861.54, 64.97, 1861.56, 32.49, 1861.57, 0.0
	};
	
	/** Factory shared by all polygons and points created here. */
	private static GeometryFactory geometryFactory = new GeometryFactory();
	
	/**
	 * Convex hull generator based on an array of coordinates. The coordinate array is converted to a
	 * coordinate array with 16 times the length of the original, placing 16 points on an ellipse around every
	 * coordinate. These new coordinates are sent to JTS to create a convex hull for the outer limits of the
	 * original coordinate array.
	 * @param centers Coordinates around which polygons are created
	 * @param dispersion Dispersions for every coordinate
	 * @param latitude Latitude used for the lat/lon table lookup, or -1.0 to use the latitude of every coordinate
	 * @return Convex hull of the polygon, or null if no coordinates are given
	 */
	public static SolidPolygon createConvexHull(final Coordinate[] centers, final int dispersion[], double latitude) {
		// invalid input
		if ( centers.length <= 0 ) {
			// Empty input gives null, not an empty polygon, so callers must check the result.
			return null;
		}
		
		// determine angles
		final double angle = Math.toRadians(360.0 / 16);
		
		// convert points to deltas
		Point[] surrounds = new Point[ centers.length * 16 ];
		// dispersion needs at least as many entries as centers. Center i fills slots i*16 through
		// i*16+15.
		for ( int i = 0; i < centers.length; i++ ) {
			// Row index is twice the whole-degree latitude. The cast truncates toward zero and abs
			// folds southern latitudes onto northern ones, so both 52.9 and -52.9 give index 104.
			// When latitude is set, every center uses that one row.
			final int index = Math.abs((int)(( latitude == -1.0 ) ? centers[ i ].x : latitude ) * 2 );
			// The 60.0 and the scale turn the dispersion into a half-axis in coordinate units. For
			// example, dispersion 100 with a scale of 1850 gives 100 / 1850 / 60 ≈ 0.0009.
			final double dx = (double)dispersion[ i ] / latlonTable[ index ] / 60.0;
			// The lon scale comes from the next slot of the same row. The two scales differ, so
			// the points lie on an ellipse rather than a circle.
			final double dy = (double)dispersion[ i ] / latlonTable[ index + 1 ] / 60.0;
			// 16 steps of 22.5 degrees, with j from 0 to 15. The first point lies on +x, and the
			// start is never repeated.
			for ( int j = 0; j < 16; j++ ) {
				// place angle in the coordinates
				surrounds[ i * 16 + j ] = geometryFactory.createPoint(
						new Coordinate( centers[ i ].x + dx * Math.cos(( double )j * angle ),
										centers[ i ].y + dy * Math.sin(( double )j * angle )));
			}
		}
		
		// create convex hull based on the supplied coordinates, accesses plain JTS
		MultiPoint multipoint = new MultiPoint( surrounds, geometryFactory );
		// The hull encloses every center together with its 16-point margin.
		Geometry hull = multipoint.convexHull();
		
		// The casts require a two-dimensional hull. If all points coincide or lie on one line, JTS
		// returns a point or line instead, and the cast throws ClassCastException.
		return new SolidPolygon( (LinearRing)( (Polygon)hull ).getExteriorRing() );
	}
	
	/**
	 * Constructor, accepts a LinearRing and uses this as the shape of a polygon.
	 * @param shell Polygon shape
	 */
	public SolidPolygon( final LinearRing shell ) {
		// No holes are passed, so the polygon is the shell alone. It uses the same factory as the
		// points built in contains().
		super( shell, null, geometryFactory );
	}
	
	/**
	 * Wrapper function for contains().
	 * @param location Location to check for containment
	 * @return Whether or not the location lies within this polygon.
	 */
	public boolean contains( final Location location ) {
		// Latitude goes to x and longitude to y, the same order createConvexHull reads from its
		// centers.
		return this.contains(
				geometryFactory.createPoint(
				new Coordinate( location.getLatitude(), location.getLongitude() )));
	}
	
	/**
	 * Returns a list of all points in this polygon, this list is based on the exterior ring of the polygon.
	 * @return Array of coordinates
	 */
	@Override
	public Coordinate[] getCoordinates() {
		// A closed ring repeats its first coordinate at the end.
		Coordinate[] coords = this.shell.getCoordinates();
		final int len = coords.length - 1;
		// For example, a square ring holds 5 coordinates and the result holds 4.
		Coordinate[] result = new Coordinate[ len ];
		/*
		 * Copy the coordinates, excluding the last point which is identical to the first
		 * (since the ring is closed)
		 */
		System.arraycopy( coords, 0, result, 0, len );
		
		// The copy is shallow: it holds the same Coordinate objects that the shell returned.
		return result;
	}
}
