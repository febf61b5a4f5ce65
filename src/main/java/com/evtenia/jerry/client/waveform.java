/*
 * Builds a listening symbol from bundled geometry and animation JSON during class initialization.
 * Each bone that has cubes becomes a Part holding its cube faces, its pivot and the time-sorted
 * scale keyframes from the idle animation. Part.scale then turns an age in ticks into that part's
 * current scale. A missing or malformed resource makes the first use of the class fail.
 */
package com.evtenia.jerry.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.evtenia.jerry.internal.ProtectedResources;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

final class waveform {
	/**
	 * Declared before LENGTH and PARTS because both read it, and static initializers run in
	 * textual order.
	 */
	private static final JsonObject ANIMATION=json("animations/sound_wave.animation.json").getAsJsonObject("animations").getAsJsonObject("idle");
	static final float LENGTH=ANIMATION.get("animation_length").getAsFloat();
	static final List<Part>PARTS=load();
	private waveform(){}
	/**
	 * times ascend with no duplicates, and scales is parallel to it; both are empty for a bone
	 * without animation.
	 */
	record Part(List<glyphs.Face>faces,float[]pivot,float[]times,float[]scales){
		float scale(float ticks){
			if(times.length==0)return 1;if(!Float.isFinite(ticks))return 0;
			// Loop the animation time and interpolate linearly between scale keyframes.
			float time=Math.max(0,ticks)/20%LENGTH;
			// Example with LENGTH 2, times {0,1} and scales {1,2}: 10 ticks is 0.5 s, which gives
			// 1.5; 30 ticks is 1.5 s, past the last key, which gives 2. Before the first key, mix
			// clamps at 0 and the result is scales[0].
			for(int n=1;n<times.length;n++){if(time<=times[n]){float mix=Math.max(0,(time-times[n-1])/(times[n]-times[n-1]));return scales[n-1]+(scales[n]-scales[n-1])*mix;}}
			return scales[scales.length-1];
		}
	}
	private static List<Part>load(){
		ArrayList<Part>parts=new ArrayList<>();
		JsonArray bones=json("geo/sound_wave.geo.json").getAsJsonArray("minecraft:geometry").get(0).getAsJsonObject().getAsJsonArray("bones");
		// Corners 0-3 run around the cube face at origin z; corners 4-7 repeat them at origin z + size z.
		int[][]f={{4,5,6,7},{1,0,3,2},{0,4,7,3},{5,1,2,6},{0,1,5,4},{7,6,2,3}};
		// A bone without cubes adds no Part, so indices in PARTS need not match bone order.
		for(JsonElement item:bones){JsonObject bone=item.getAsJsonObject();if(!bone.has("cubes"))continue;ArrayList<glyphs.Face>geometry=new ArrayList<>();
			for(JsonElement cubeItem:bone.getAsJsonArray("cubes")){
				JsonObject cube=cubeItem.getAsJsonObject();float[]o=vector(cube,"origin"),s=vector(cube,"size"),p=vector(cube,"pivot"),r=vector(cube,"rotation");
				float[][]v={{o[0],o[1],o[2]},{o[0]+s[0],o[1],o[2]},{o[0]+s[0],o[1]+s[1],o[2]},{o[0],o[1]+s[1],o[2]},{o[0],o[1],o[2]+s[2]},{o[0]+s[0],o[1],o[2]+s[2]},{o[0]+s[0],o[1]+s[1],o[2]+s[2]},{o[0],o[1]+s[1],o[2]+s[2]}};
				// Only the z rotation is used, turning x and y about the cube pivot in file units
				// before normalize maps each corner; for example, (8,17,0) becomes (0.5,0.5,0).
				// Each of the six index groups in f then becomes one quad.
				for(float[]n:v){double a=Math.toRadians(-r[2]),x=n[0]-p[0],y=n[1]-p[1];n[0]=p[0]+(float)(x*Math.cos(a)-y*Math.sin(a));n[1]=p[1]+(float)(x*Math.sin(a)+y*Math.cos(a));normalize(n);}for(int[]q:f)glyphs.quad(geometry,v[q[0]],v[q[1]],v[q[2]],v[q[3]]);
			}
			// The pivot goes through the same normalize so it lines up with the vertices.
			float[]pivot=vector(bone,"pivot");normalize(pivot);
			float[]times=new float[0],scales=new float[0];JsonObject animation=ANIMATION.getAsJsonObject("bones").getAsJsonObject(bone.get("name").getAsString());
			// TreeMap sorts the string time keys numerically, and a repeated time keeps the later
			// value. Only the x component of each scale vector is kept.
			if(animation!=null){TreeMap<Float,Float>keys=new TreeMap<>();for(Map.Entry<String,JsonElement>key:animation.getAsJsonObject("scale").entrySet())keys.put(Float.parseFloat(key.getKey()),key.getValue().getAsJsonObject().getAsJsonArray("vector").get(0).getAsFloat());
				times=new float[keys.size()];scales=new float[keys.size()];int n=0;for(Map.Entry<Float,Float>key:keys.entrySet()){times[n]=key.getKey();scales[n++]=key.getValue();}}
			parts.add(new Part(List.copyOf(geometry),pivot,times,scales));
		}
		return List.copyOf(parts);
	}
	/**
	 * An absent key yields zeros, so a missing pivot or rotation means the origin or no turn.
	 */
	private static void normalize(float[]n){n[0]=(n[0]+2)/20;n[1]=(n[1]-7)/20;n[2]/=20;}private static float[]vector(JsonObject value,String key){JsonArray array=value.getAsJsonArray(key);return array==null?new float[3]:new float[]{array.get(0).getAsFloat(),array.get(1).getAsFloat(),array.get(2).getAsFloat()};}
	private static JsonObject json(String path){try(InputStream input=ProtectedResources.resource(path)){if(input==null)throw new IllegalStateException("Missing listening symbol");return JsonParser.parseReader(new InputStreamReader(input,StandardCharsets.UTF_8)).getAsJsonObject();}catch(IOException error){throw new IllegalStateException("Could not load listening symbol",error);}}
}
