/*
 * Computes animation paths as arrays of frame points: a projectile arc, a straight line, and a
 * spiral around a center. Each method returns exactly frame points, one per step. The points are
 * computed in doubles and truncated to ints. The straight and rotation paths force the last point
 * onto the exact end point. Rotation angles are measured clockwise from straight up in screen
 * coordinates, where y grows downward.
 */
package com.talvabex.pairmatchonline;

import android.graphics.Point;
import android.util.Log;

public class MyMath extends Point{
	/**
	 * Angle is in degrees, and step i is time i/100. v is chosen so that the upward speed is
	 * sqrt(2gH), which makes the arc peak H above the start. The y term subtracts the upward
	 * motion and adds g·t²/2. Example: deviceHeight 1000 and frame 50 give g = 10000; with H 200,
	 * the upward speed is 2000 and the peak comes at t = 0.2, which is step 20.
	 */
	public Point[] getParabolicOrbit(Point p_start, int angle, int H, int frame){
		DoublePoint dp_start = new DoublePoint(p_start);
		double g = MainActivity.deviceHeight * 500/frame;
		double v = Math.sqrt(2*g*H) / Math.sin(angle*Math.PI/180);
		Point[] orbit = new Point[frame];
		for(int i=0; i<frame; i++){
			DoublePoint dp = new DoublePoint(
					dp_start.x + Math.cos(angle*Math.PI/180)*v * i/100,
					dp_start.y - Math.abs(Math.sin(angle*Math.PI/180))*v * i/100
					+ Math.pow(((double)i/100), 2)*g * 0.5
			);
			orbit[i] = dp.getPointFromDoublePoint(dp);
		}
		return orbit;
	}
	
	/**
	 * Frame must be at least 1. Point i lies i/frame of the way from start to end, and the last
	 * slot is then overwritten with the exact end. Example: (0,0) to (100,0) with frame 4 gives x
	 * 0, 25, 50, then 100 instead of 75.
	 */
	public Point[] getTransOrbit(Point p_start, Point p_end, int frame){
		DoublePoint dp_start = new DoublePoint(p_start);
		DoublePoint dp_end = new DoublePoint(p_end);
		
		double diff_x = dp_end.x - dp_start.x;
		double diff_y = dp_end.y - dp_start.y;
		double d_x = diff_x / frame;
		double d_y = diff_y / frame;
		Point[] orbit = new Point[frame];
		for(int i=0; i<frame; i++){
			DoublePoint dp = new DoublePoint(
					dp_start.x + i * d_x,
					dp_start.y + i * d_y
			);
			orbit[i] = dp.getPointFromDoublePoint(dp);
		}
		orbit[frame-1] = dp_end.getPointFromDoublePoint(dp_end);
		
		return orbit;
	}
	
	
	/**
	 * Radius and angle are interpolated linearly. For a clockwise path, an end angle below the
	 * start is raised by 2π; for a counterclockwise path, a start angle below the end is raised by
	 * 2π. This way theta moves in the chosen direction by at most one full turn.
	 */
	public Point[] getRotationOrbit(Point p_start, Point p_end, Point p_center, int frame, boolean isClockwise){
		RadianPoint rp_start = new RadianPoint(p_start, p_center);
		RadianPoint rp_end = new RadianPoint(p_end, p_center);

		double diff_r = rp_end.r - rp_start.r;
		Log.d("msg", "diff_r : " + diff_r);
		if(isClockwise && rp_end.theta < rp_start.theta){
			rp_end.theta = rp_end.theta + Math.PI*2;
		}else if(!isClockwise && rp_end.theta > rp_start.theta){
			rp_start.theta = rp_start.theta + Math.PI*2;
		}
		
		double diff_theta = rp_end.theta - rp_start.theta;
		Log.d("msg", "diff_theta : " + diff_theta );
		
		double d_radius = diff_r / frame;
		double d_rad = diff_theta / frame;
		
		Point[] orbit = new Point[frame];
		
		for(int i=0; i<frame; i++){
			RadianPoint rp = new RadianPoint(
					rp_start.r + i*d_radius,
					rp_start.theta + i*d_rad
			);
			orbit[i] = rp.getPointFromRadianPoint(rp, p_center);
			Log.d("msg", "orbit[" + i + "] : (" + orbit[i].x + ", " + orbit[i].y + ")");
		}
		
		orbit[frame-1] = rp_end.getPointFromRadianPoint(rp_end, p_center);
		return orbit;
	}
	
	private double getDistance(DoublePoint dp1, DoublePoint dp2){
		double PowOfDistance = Math.pow(dp2.x - dp1.x, 2) + Math.pow(dp2.y - dp1.y, 2);
		return Math.sqrt(PowOfDistance);
	}
	
	private class RadianPoint{
		double r, theta;
		
		public RadianPoint(double _r, double _theta){
			r = _r;
			theta = _theta;
		}
		
		/**
		 * distance_y is flipped so that up is positive, and each branch adds its quadrant's base
		 * angle, giving theta clockwise from up. Example: a point directly right of center has
		 * distance_x = r, so asin(1) = π/2; a point directly below takes the second branch,
		 * acos(0) + π/2 = π.
		 */
		public RadianPoint(Point p, Point p_center){
			DoublePoint dp = new DoublePoint(p);
			Log.d("msg", "dp : (" + dp.x + ", " + dp.y +")");
			DoublePoint dp_center = new DoublePoint(p_center);
			Log.d("msg", "dp_center : (" + dp_center.x + ", " + dp_center.y + ")");
			
			r = getDistance(dp, dp_center);
			Log.d("msg", "distance : " + r);
			
			double distance_x = dp.x - dp_center.x;
			Log.d("msg", "distance_x : " + distance_x);
			double distance_y = dp_center.y - dp.y;
			Log.d("msg", "distance_y : " + distance_y);
			
			
			if(distance_x>= 0 && distance_y >= 0){	//1사분면
				theta = Math.asin(distance_x / r);
				Log.d("msg","1사분면");
			}else if(distance_x >= 0 && distance_y <= 0){	//2사분면
				theta = Math.acos(distance_x / r) + Math.PI/2;
				Log.d("msg","2사분면");
			}else if(distance_x <= 0 && distance_y <= 0){	//3사분면
				theta = Math.asin(-distance_x / r) + Math.PI;
				Log.d("msg","3사분면");
			}else{	//4사분면
				theta = Math.acos(-distance_x / r) + (Math.PI + Math.PI/2);
				Log.d("msg","4사분면");
			}
			Log.d("msg", "theta : " + theta);
		}
		
		/**
		 * Inverse of the angle rule above: sin gives the rightward offset and cos the upward one,
		 * which is subtracted because screen y grows downward.
		 */
		public Point getPointFromRadianPoint(RadianPoint rp, Point p_center){
			Point p = new Point();
			p.x = p_center.x + (int)(rp.r * Math.sin(rp.theta));
			p.y = p_center.y - (int)(rp.r * Math.cos(rp.theta));
			
			return p;
		}
	}
	
	/**
	 * Double-precision point; converting back to Point truncates each coordinate toward zero.
	 */
	private class DoublePoint{
		double x ,y;
		
		private DoublePoint(){}
		
		private DoublePoint(double _x, double _y){
			x = _x;
			y = _y; 
		}
		
		private DoublePoint(Point point){
			x = point.x;
			y = point.y;
		}
		
		public Point getPointFromDoublePoint(DoublePoint dp){
			Point p = new Point();
			p.x = (int)dp.x;
			p.y = (int)dp.y;
			return p;
		}
	}
}
