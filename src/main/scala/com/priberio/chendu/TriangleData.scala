/*
 * Keeps a fixed-capacity pool of triangles for OpenGL drawing. Callers store vertices in slots,
 * then store triangles that copy those vertices' position, luminance and chroma into per-face
 * buffers; each face holds three unshared vertices with one normal repeated for each. Slot indices
 * come from two Allocator instances, one for vertices and one for faces, and storing or freeing a
 * face sets a dirty flag. The nested TriangleShader needs init with a live GL context before
 * render. render then uploads the whole face buffers when the flag is set and draws every face
 * slot up to the highest one ever used, lit by the arrays filled through setLight and
 * setLightColor.
 */
package com.priberio.chendu

import java.nio.ByteBuffer
import java.nio.FloatBuffer
import com.jogamp.opengl.GL
import com.jogamp.opengl.GL2

import com.jogamp.opengl.GLAutoDrawable
import com.jogamp.common.nio.Buffers

import com.jogamp.opengl.util.PMVMatrix
import com.jogamp.opengl.math.FloatUtil

import com.priberio.skeye.Vector3d

class TriangleData(maxVertices: Int, maxTriangles: Int) {
	println("TriangleData " + maxVertices + " " + maxTriangles)

	/*** OpenGL data structures ***/
	// Common to all vertices
	val vertexPosLumData: Array[Float] = Array.ofDim(maxVertices * 4) // x,  y,  z,  lum
	val vertexChromaData: Array[Byte] = Array.ofDim(maxVertices * 2)  // U,  V

	// Common to all triangles -- three vertices each
	val faceChromaBuffer: ByteBuffer = Buffers.newDirectByteBuffer(maxTriangles * 3 * 2)
	/**
	 * Face slot f starts at byte f*6 of the chroma buffer, float f*9 here and float f*12 in the
	 * position buffer, so face 2 begins at 12, 18 and 24 respectively.
	 */
	val faceNormalBuffer: FloatBuffer = Buffers.newDirectFloatBuffer(maxTriangles * 3 * 3)
	val facePosLumBuffer: FloatBuffer = Buffers.newDirectFloatBuffer(maxTriangles * 3 * 4)

	private val perVertexAllocator: Allocator = new Allocator(maxVertices)
	private val perFaceAllocator: Allocator = new Allocator(maxTriangles)

	/**
	 * Starts true so the first render uploads the buffers; only resetGeom clears it.
	 */
	private var geomChanged: Boolean = true
	/**
	 * Highest face slot ever allocated; nothing lowers it, and render draws every slot up to it,
	 * freed ones included.
	 */
	private var maxTriangleIndex: Int = -1

	var triangleCount: Int = 0

	/**
	 * These three are widened by trackChangeRange, reset by resetGeom and read only by render's
	 * log line.
	 */
	private var changeCount: Int = 0
	private var changeMin: Int = maxTriangles
	private var changeMax: Int = 0

	// Lighting properties
	val NUM_LIGHTS: Int = 4
	private val lightData: Array[Float] = Array.ofDim(NUM_LIGHTS*3)
	private val lightColorData: Array[Float] = Array.ofDim(NUM_LIGHTS*3)

	// Only lights 0 and 1 are set, matching the count of 2 that render passes as u_NumLights;
	// slots 2 and 3 stay zero.
	setLight(0, new Vector3d(10.0f, 0.0f, 10.0f).normalised)
	setLightColor(0, new Vector3d(1.0f, 1.0f, 1.0f))
	
	setLight(1, new Vector3d(-10.0f, -10.0f, -10.0f).normalised)
	setLightColor(1, new Vector3d(0.3,0.3,0.3))

	// Stores a vertex into the right data structures
	def storeVertex(x: Float, y: Float, z: Float, lum: Float, u: Byte, v: Byte): Int = {
		// The slot must be below maxVertices, or the array writes below throw.
		val vtxIdx = perVertexAllocator.alloc

		vertexPosLumData(vtxIdx*4) = x
		vertexPosLumData(vtxIdx*4+1) = y
		vertexPosLumData(vtxIdx*4+2) = z
		vertexPosLumData(vtxIdx*4+3) = lum

		vertexChromaData(vtxIdx*2) = u
		vertexChromaData(vtxIdx*2+1) =  v

		vtxIdx
	}
	
	/**
	 * Faces copy vertex values when stored, so freeing or reusing a vertex slot leaves faces
	 * already stored unchanged.
	 */
	def freeVertex(location: Int) = perVertexAllocator.free(location)

	/**
	 * Relies on the caller having positioned facePosLumBuffer; each call advances it by 4 floats.
	 */
	private def copyVertexPosLumToFace(vIndx: Int): Unit = facePosLumBuffer.put(vertexPosLumData, vIndx*4, 4)

	private def copyVertexPosLumToFace(vec: Vector3d, lum: Float): Unit = {
		facePosLumBuffer.put(vec.x.toFloat)
		facePosLumBuffer.put(vec.y.toFloat)
		facePosLumBuffer.put(vec.z.toFloat)
		facePosLumBuffer.put(lum)
	}

	private def copyVertexChromaToFace(vIndx: Int): Unit = faceChromaBuffer.put(vertexChromaData, vIndx*2, 2)

	// Stores a triangle (given its vertices' locations) into the right data structures + also computes the normal
	def storeTriangle(indx0: Int, indx1: Int, indx2: Int): Int = {
		// The three indices must be live vertex slots; their order fixes the winding, which sets
		// the normal's direction and the shader's front-facing test.
		val faceIdx = perFaceAllocator.alloc

		if(faceIdx > maxTriangleIndex) {
			maxTriangleIndex = faceIdx
		}

		storeNormal(indx0, indx1, indx2, faceIdx)

		// 3 vertices per face, 4 floats (x, y, z, lum) per vertex
		facePosLumBuffer.position(faceIdx * 3 * 4)
		copyVertexPosLumToFace(indx0)
		copyVertexPosLumToFace(indx1)
		copyVertexPosLumToFace(indx2)

		faceChromaBuffer.position(faceIdx * 3 * 2)
		copyVertexChromaToFace(indx0)
		copyVertexChromaToFace(indx1)
		copyVertexChromaToFace(indx2)

		geomChanged = true
		triangleCount += 1

		faceIdx
	}

	def storeTriangle(vec0: Vector3d, vec1: Vector3d, vec2: Vector3d, lvl: Int): Int = {

		val faceIdx = perFaceAllocator.alloc

		if(faceIdx > maxTriangleIndex) {
			maxTriangleIndex = faceIdx
		}

		// Every vertex gets luminance 1 and zero chroma, which the shader turns into white before
		// lighting.
		storeNormal(vec0, vec1, vec2, faceIdx)

		// 3 vertices per face, 4 floats (x, y, z, lum) per vertex
		facePosLumBuffer.position(faceIdx * 3 * 4)
		copyVertexPosLumToFace(vec0, 1.0f)
		copyVertexPosLumToFace(vec1, 1.0f)
		copyVertexPosLumToFace(vec2, 1.0f)

		faceChromaBuffer.position(faceIdx * 3 * 2)
		// Six zero bytes: U and V for each of the three vertices.
		for(i <- 0 until 6) faceChromaBuffer.put(0.toByte)

		geomChanged = true
		triangleCount += 1

		faceIdx
	}

	def storeTriangle(vec0: Array[Float], vec1: Array[Float], vec2: Array[Float], lvl: Int): Int = {
		val faceIdx = perFaceAllocator.alloc

		if(faceIdx > maxTriangleIndex) {
			maxTriangleIndex = faceIdx
		}

		storeNormal(vec0, vec1, vec2, faceIdx)

		// 3 vertices per face, 4 floats (x, y, z, lum) per vertex
		facePosLumBuffer.position(faceIdx * 3 * 4)
		// put(Array) copies the whole array, so each argument must hold exactly x, y, z to keep
		// the 12-float face layout aligned.
		facePosLumBuffer.put(vec0)
		facePosLumBuffer.put(1.0f)
		facePosLumBuffer.put(vec1)
		facePosLumBuffer.put(1.0f)
		facePosLumBuffer.put(vec2)
		facePosLumBuffer.put(1.0f)

		faceChromaBuffer.position(faceIdx * 3 * 2)
		// Each putShort writes two zero bytes, six in all, clearing U and V for the three
		// vertices.
		faceChromaBuffer.putShort(0)
		faceChromaBuffer.putShort(0)
		faceChromaBuffer.putShort(0)

		geomChanged = true
		triangleCount += 1

		faceIdx
	}

	/**
	 * Zeroing the 12 floats puts all three vertices at the origin, so the slot, still covered by
	 * glDrawArrays, draws a zero-area triangle; its normals and chroma are left as they were.
	 */
	def freeTriangle(location: Int) {
		perFaceAllocator.free(location)

		facePosLumBuffer.position(location*3*4)
		for(i <- 0 until 12) facePosLumBuffer.put(0.0f)

		geomChanged=true

		trackChangeRange(location)
		triangleCount += -1

	}

	// prepare to store attributes for specified face
	private def storeNormal(v0: Vector3d, v1: Vector3d, v2: Vector3d, faceIdx: Int) {
		// Example: v0=(0,0,0), v1=(1,0,0), v2=(1,1,0) give vA=(1,0,0) and vB=(0,1,0), whose cross
		// product points along +z.
		val vA = v1 sub v0
		val vB = v2 sub v1
	
		// Normal vector: cross product of any 2 of the edge vectors making up the facet
		val vR = vA.crossMult(vB, true)

		// since each triangle is stored as separate vertices (rather than each vertex shared 
		// by multiple triangles), each vertex will get the same normal vector.
		faceNormalBuffer.position(faceIdx * 3 * 3)
		for(i <- 0 until 3) {
			faceNormalBuffer.put(vR.x.toFloat)
			faceNormalBuffer.put(vR.y.toFloat) 
			faceNormalBuffer.put(vR.z.toFloat)  
		}
	}

	/**
	 * After resetGeom the range starts as (maxTriangles, 0), so the first call sets both ends to
	 * idx.
	 */
	private def trackChangeRange(idx: Int) {
		if(changeMin > idx) {
			changeMin = idx
		}
		if(changeMax < idx) {
			changeMax = idx
		}
		changeCount += 1
	}

	/**
	 * Clears the dirty flag and empties the change range; render calls it each time it uploads.
	 */
	private def resetGeom {
		geomChanged = false
		changeMin = maxTriangles
		changeMax = 0
		changeCount = 0
	}

	// Convenience methods
	private def storeNormal(v0: Array[Float], v1: Array[Float], v2: Array[Float], faceIdx: Int) {
		// Same edge vectors as the Vector3d version, computed on raw float arrays; vR is written
		// three times, 9 floats per face.
		val vA = Vector3dArray sub(v1, v0)
		val vB = Vector3dArray sub(v2, v1)
	
		// Normal vector: cross product of any 2 of the edge vectors making up the facet
		val vR = Vector3dArray.crossMult(vA, vB, true)

		// since each triangle is stored as separate vertices (rather than each vertex shared 
		// by multiple triangles), each vertex will get the same normal vector.
		faceNormalBuffer.position(faceIdx * 3 * 3)
		faceNormalBuffer.put(vR)
		faceNormalBuffer.put(vR)
		faceNormalBuffer.put(vR)

		trackChangeRange(faceIdx)
	}

	/**
	 * Reads only x, y, z of each vertex slot, skipping luminance.
	 */
	private def storeNormal(indx0: Int, indx1: Int, indx2: Int, faceIdx: Int) {
		val v0x = vertexPosLumData(4*indx0)
		val v0y = vertexPosLumData(4*indx0+1)
		val v0z = vertexPosLumData(4*indx0+2)

		val v1x = vertexPosLumData(4*indx1)
		val v1y = vertexPosLumData(4*indx1+1)
		val v1z = vertexPosLumData(4*indx1+2)

		val v2x = vertexPosLumData(4*indx2)
		val v2y = vertexPosLumData(4*indx2+1)
		val v2z = vertexPosLumData(4*indx2+2)

		val v0 = new Vector3d(v0x, v0y, v0z)
		val v1 = new Vector3d(v1x, v1y, v1z)
		val v2 = new Vector3d(v2x, v2y, v2z)

		storeNormal(v0, v1, v2, faceIdx)
	}

	/**
	 * Nested so it reads this instance's face buffers and light arrays directly.
	 */
	object TriangleShader extends Shader {

		/**
		 * Vertex colour comes from luminance and chroma by the usual YUV-to-RGB relations; with
		 * lum 1 and u=v=0, r=g=b=1. Each channel is then scaled by 0.02 plus, per light, the
		 * clamped dot of normal and light vector times its colour; a unit normal facing white
		 * light 0 gives 1.02.
		 */
		private val vSrc = s"""
			| uniform mat4 u_PMV;
			| uniform vec3 u_LightPos[$NUM_LIGHTS];
			| uniform vec3 u_LightColor[$NUM_LIGHTS];
			| uniform int u_NumLights;
			| attribute vec4 a_PositionLum;
			| attribute vec3 a_Normal;
			| attribute vec2 a_colorUV;
			| varying_out vec4 v_color;
			| void main(void) {
			|   float lum = a_PositionLum.w;
			|   float u = a_colorUV.x;
			|   float v = a_colorUV.y;
			|   float r = lum + (v/0.877);
			|   float g = lum - (0.395*u + 0.581*v);
			|   float b = lum + (u/0.492);
			|   vec3 diffuseFactor = vec3(0.02, 0.02, 0.02);
			|   int i = 0;
			|   for (i = 0; i<u_NumLights; i++) {
			|     diffuseFactor += max(0.0, dot(a_Normal, u_LightPos[i])) * u_LightColor[i];
			|   }
			|   v_color = vec4(r*diffuseFactor.x, g*diffuseFactor.y, b*diffuseFactor.z, 1.0);
			|   gl_Position = u_PMV * vec4(a_PositionLum.xyz, 1);
			| }
    """.stripMargin
		/**
		 * Back faces are drawn a fixed dark red instead of the lit colour.
		 */
		private val fSrc = """
			| varying_in vec4 v_color;
			| void main(void) {
			|   // gl_FragColor = vec4(1.0, 0.0, 1.0, 1.0);
			|   if(gl_FrontFacing) {
			|     gl_FragColor = v_color;
			|   } else {
			|     gl_FragColor = vec4(0.2, 0.0, 0.0, 1.0);
			|   }
			| }
    """.stripMargin
		
		/**
		 * A heap buffer, so array() exposes the backing store that multMatrix writes into.
		 */
		private val pmvBuffer: FloatBuffer = FloatBuffer.allocate(16)

		private var pmvLoc: Int = -1
		private var lightLoc: Int = -1
		private var lightColorLoc: Int = -1
		private var numLightLoc: Int = -1
		private var posLumLoc: Int = -1
		private var normLoc: Int = -1
		private var colorUVLoc: Int = -1

		/**
		 * render binds entries 0, 1 and 3 for positions, normals and chroma.
		 */
		private val buffers: Array[Int] = Array.ofDim(6)

		def init(drawable: GLAutoDrawable) {
			
			// Must run first: the location lookups below query the program it builds.
			super.init(drawable, vSrc, fSrc)

			val gl = drawable.getGL.getGL2
			pmvLoc = gl.glGetUniformLocation(program.program, "u_PMV")
			lightLoc = gl.glGetUniformLocation(program.program, "u_LightPos")
			lightColorLoc = gl.glGetUniformLocation(program.program, "u_LightColor")
			numLightLoc = gl.glGetUniformLocation(program.program, "u_NumLights")
			posLumLoc = gl.glGetAttribLocation(program.program, "a_PositionLum")
			colorUVLoc = gl.glGetAttribLocation(program.program, "a_colorUV")
			normLoc = gl.glGetAttribLocation(program.program, "a_Normal")

			gl.glGenBuffers(buffers.size, buffers, 0)

		}

		def render(drawable: GLAutoDrawable, pmv: PMVMatrix) {
			
			val gl = drawable.getGL.getGL2

			program.useProgram(gl, true)

			// Writes projection times modelview into pmvBuffer, uploaded as one combined matrix.
			FloatUtil.multMatrix(pmv.glGetPMatrixf(), pmv.glGetMvMatrixf(), pmvBuffer.array())
			gl.glUniformMatrix4fv(pmvLoc, 1, false, pmvBuffer)

			// count is in vec3 elements, not floats
			gl.glUniform3fv(lightLoc, NUM_LIGHTS, lightData, 0)
			gl.glUniform3fv(lightColorLoc, NUM_LIGHTS, lightColorData, 0)
			gl.glUniform1i(numLightLoc, 2)

			if(geomChanged) {

				 println(changeMin+"  <> "+changeMax+"   Changes: "+changeCount)
				 println("Max triangle index", maxTriangleIndex, "Triangle count: ", triangleCount)

				// Flag is cleared before the upload; a store during render would be picked up on
				// the next frame.
				resetGeom

				import GL._

				// TODO: only refresh changed subset
				facePosLumBuffer.position(0)
				// The upload reads from each buffer's current position, which the store methods
				// leave at the end of the last face written, so all three are rewound first.
				faceChromaBuffer.position(0)
				faceNormalBuffer.position(0)

				gl.glEnableVertexAttribArray(posLumLoc)
				gl.glBindBuffer(GL_ARRAY_BUFFER, buffers(0))
				// Bytes = 4 floats × 3 vertices × maxTriangles × 4 bytes; for 1000 triangles that
				// is 48000.
				gl.glBufferData(GL_ARRAY_BUFFER, 4 * 3 * maxTriangles * 4, facePosLumBuffer, GL_STATIC_DRAW)
				gl.glVertexAttribPointer(posLumLoc, 4, GL_FLOAT, false, 4*4, 0)

				gl.glEnableVertexAttribArray(normLoc)
				gl.glBindBuffer(GL_ARRAY_BUFFER, buffers(1))
				gl.glBufferData(GL_ARRAY_BUFFER, 3 * 3 * maxTriangles * 4, faceNormalBuffer, GL_STATIC_DRAW)
				gl.glVertexAttribPointer(normLoc, 3, GL_FLOAT, false, 3*4, 0)

				gl.glBindBuffer(GL_ARRAY_BUFFER, buffers(3))
				gl.glBufferData(GL_ARRAY_BUFFER, 2 * 3 * maxTriangles * 1, faceChromaBuffer, GL_STATIC_DRAW)
				// Normalised signed bytes reach the shader in the range -1 to 1, two per vertex
				// with a 2-byte stride.
				gl.glVertexAttribPointer(colorUVLoc, 2, GL.GL_BYTE, true, 2, 0)
				gl.glEnableVertexAttribArray(colorUVLoc)

			} 
	
			// Vertex count covers slots 0 to maxTriangleIndex, e.g. highest slot 9 draws 30
			// vertices.
			gl.glDrawArrays(GL.GL_TRIANGLES, 0, 3*(maxTriangleIndex+1))

		}
	}

	/**
	 * The shader dots this vector directly with the normal, so it points toward the light and the
	 * constructor passes it normalised; idx must be below NUM_LIGHTS.
	 */
	def setLight(idx: Int, invVec: Vector3d) {
		val i = idx*3

		lightData(i) = invVec.x.toFloat
		lightData(i+1) = invVec.y.toFloat
		lightData(i+2) = invVec.z.toFloat

	}

	def setLightColor(idx: Int, color: Vector3d) {
		val i = idx*3

		lightColorData(i) = color.x.toFloat
		lightColorData(i+1) = color.y.toFloat
		lightColorData(i+2) = color.z.toFloat
	}

	/**
	 * Returns a new vector built from the stored floats, not a view of lightData.
	 */
	def getLight(idx: Int): Vector3d = {
		
		val i = idx*3

		new Vector3d(
			lightData(i),
			lightData(i+1),
			lightData(i+2)
			)

	}

}
