/*
 * Trains and maintains time-series forecast models in three ways. The single-series train
 * autotunes a model through ForecastHandler, cuts the forecast off the end of the estimates,
 * frames adaptive thresholds and writes a ForecastCache holding the refined series' minimum and
 * maximum under the model id. The What-IF train and updateForecastParameters call
 * ForecastHandler.forecast only for ARIMA configurations. They keep the input series in a
 * WhatIFModel so a later call can refit with new parameters, and they write nothing to disk. The
 * Trainer overrides store the raw comma-separated rows with Kryo, zip them and push them to
 * storage; on update they either replace those rows or append newer ones after dimension and
 * ordering checks.
 */
package com.norvatia.ml.timeseries.forecast;

import com.norvatia.ml.algo.regression.ols.OLSRegressionParameters;
import com.norvatia.ml.timeseries.arima.ARIMAParameters;
import com.norvatia.ml.timeseries.ets.ETSParameters;
import com.norvatia.ml.timeseries.utils.RefineTimeSeries;
import com.norvatia.ml.timeseries.utils.TimeSeriesUtils;
import com.norvatia.ml.wrapper.api.ModelKey;
import com.norvatia.ml.wrapper.api.Storage;
import com.norvatia.ml.wrapper.api.UpdateType;
import com.norvatia.ml.wrapper.api.algorithm.AlgorithmParameters;
import com.norvatia.ml.wrapper.api.data.TimeSeriesData;
import com.norvatia.ml.wrapper.api.train.Trainer;
import com.norvatia.ml.wrapper.api.train.TrainerParameters;
import com.norvatia.ml.wrapper.conf.MLFiles;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;
import com.norvatia.ml.wrapper.storage.FileStorageHandler;
import com.norvatia.ml.wrapper.util.FileUtils;
import com.norvatia.ml.wrapper.util.KryoWrapper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONObject;

public class ForecastTrainer extends Trainer {
  
    private static final Logger LOGGER = Logger.getLogger(ForecastTrainer.class.getName());

    /**
     *
     * Autotunes the forecast model and estimates and produces the forecasts for a single time series.
     *
     * @param timestamps Ascribed timestamps for the series in milliseconds.
     * @param timeSeries Time series values to forecast.
     * @return Forecast object describing (auto-tuned) forecast model & forecasts next {@code parameters.getForecast()} points.
     * @throws MLException Any of the standard exceptions.
     */
    public Forecast train(ArrayList<Long> timestamps, ArrayList<Double> timeSeries,ForecastParameters parameters,ModelKey modelKey) throws MLException {
        
        // Validation runs before the retain check, so a malformed series fails with the
        // pre-check's error even when retain is off; the check and its argument of 7 belong to
        // TimeSeriesUtils.
        TimeSeriesUtils.preCheckTimeSeries(timestamps, timeSeries,7);
        // This path always writes a ForecastCache, so a request that does not ask to retain data
        // is rejected before any fitting is done.
        if(!parameters.isRetain()) {
            throw new MLException(StatusCode.BAD_REQUEST, "4145, Must retain data in Train phase !", null);
        }
        // The default -1 forecasts half of the points, as ForecastHandler.forecast resolves it.
        if(parameters.getForecast() == -1)
            parameters.setForecast(timestamps.size() / 2);
        // The measured time covers only the handler call, not the threshold framing or the cache
        // write.
        long startTime = System.currentTimeMillis();
        
        ForecastHandler handler = new ForecastHandler();
        // Only the first element of validateFrequencies, frequencies and forecastModels is used;
        // when absent they default to true, -1 and BLEND_2. A missing interval is derived from the
        // timestamps. STL is fixed to COMPETE, and fresh default OLS, ETS and ARIMA parameter
        // objects are passed, so ARIMA settings carried on parameters are not used here.
        Forecast forecastResult = handler.singleSeriesForecast(timestamps,
                timeSeries,
                (parameters.getInterval() == null) ? RefineTimeSeries.mostRecurrentLeastInterval(timestamps) : parameters.getInterval(),
                (parameters.getValidateFrequencies() == null || parameters.getValidateFrequencies().length == 0) ? true : (parameters.getValidateFrequencies())[0],
                parameters.isSmoothenAnomalies(),
                parameters.getMissingDataInfo(),
                parameters.getForecast(),                  
                (parameters.getFrequencies() == null || parameters.getFrequencies().length == 0) ? -1 : (parameters.getFrequencies())[0],                        
                parameters.getMinimumFrequency(),
                parameters.isDetectLevelShift(),
                (parameters.getForecastModels() == null || parameters.getForecastModels().length == 0) ? ForecastParameters.ForecastModel.BLEND_2 : (parameters.getForecastModels())[0],
                ForecastParameters.STLModel.COMPETE, 
                new OLSRegressionParameters(),
                new ETSParameters(),
                new ARIMAParameters());
        long totalTrainingTime = System.currentTimeMillis() - startTime;
        double[] estimates = forecastResult.getEstimates();
        // The forecast is the last getForecast() entries of the estimates; for example, 60
        // estimates with a forecast of 10 copies indices 50 to 59.
        double forecasts[] = Arrays.copyOfRange(estimates,  estimates.length-parameters.getForecast(), estimates.length);
        forecastResult.setForecast(parameters, forecasts);
        // Called after setForecast, so the result it receives already carries the trimmed
        // forecast.
        handler.frameAdaptiveThresholds(forecastResult,parameters);
        double minValue = Double.POSITIVE_INFINITY;
        double maxValue = Double.NEGATIVE_INFINITY;
        // A NaN entry compares false both ways and never becomes the minimum or maximum; an empty
        // refined series leaves +infinity and -infinity in the cache.
        double eachRefinedSeriesValue = Double.NaN;
        double[] refinedSeries = forecastResult.getRefinedSeries();
        for (int eachIndex = 0; eachIndex < refinedSeries.length; eachIndex++) {
            if ((eachRefinedSeriesValue = refinedSeries[eachIndex]) < minValue) {
                minValue = eachRefinedSeriesValue;
            }
            
            if (eachRefinedSeriesValue > maxValue) {
                maxValue = eachRefinedSeriesValue;
            }
        }

        //Cache the forecasts along with min and max of the refined series
        ForecastCache forecastCache = new ForecastCache(forecastResult)
                .setForecastArray(forecasts)
                .setLastModelUpdatedTimestamp(forecastResult.getLastTimestamp())
                .setMinValue(minValue)
                .setMaxValue(maxValue);
        // The cache is written before logging and returning, so a write failure surfaces as an
        // exception and the caller gets no Forecast.
        KryoWrapper.objectToFile(MLFiles.getForecastCacheModelPath(modelKey.getModelId()), forecastCache);
        LOGGER.log(Level.INFO, "ForecastTrainer {0} : TrainPoints: {1}; TimeTaken: {2} ms; IsSeasonal: {3}; HasTrend: {4}; Frequency: {5}; ForecastModel: {6} ; Last model updated TimeStamp: {7}", new Object[]{modelKey.getModelId(), timestamps.size(), totalTrainingTime, forecastResult.isSeasonalGivenModel(), forecastResult.hasTrendGivenModel(), forecastResult.getFrequency(), forecastResult.getForecastModel(), forecastCache.getLastModelUpdatedTimestamp()});
        return forecastResult;
    }

    /**
     * Deletes the local model folder.
     * @param modelKey ModelKey of the model.
     */
    public void delete(ModelKey modelKey) throws MLException {
        // Removes only the local folder for the model id; the stored model and its properties are
        // removed by the three-argument delete.
        FileUtils.deleteDirectory(MLFiles.getModelFolderPath(modelKey.getModelId()));
    }
    
    //What-IF Scenario
    private boolean validateWhatIFParameters(ForecastParameters parameters) throws MLException {
        if (parameters == null) {
            throw new MLException(StatusCode.BAD_REQUEST, "4159, What-IF parameters cannot be null !", null);
        }

        ForecastParameters.ForecastModel[] forecastModels = parameters.getForecastModels();
        if (forecastModels == null || forecastModels.length == 0) {
            throw new MLException(StatusCode.BAD_REQUEST, "4160, What-IF forecast model must be configured !", null);
        }

        // Allow only ARIMA models for what-if analysis
        if (!ForecastParameters.ForecastModel.ARIMA_MODELS.equals(forecastModels[0])) {
            return false;
        }

        ARIMAParameters[] arimaParameters = parameters.getARIMAParameters();
        if(arimaParameters == null || arimaParameters.length == 0) {
            throw new MLException(StatusCode.BAD_REQUEST, "4161, ARIMA parameters are required for What-IF mode !", null);
        }

        // Only the first ARIMAParameters entry is checked; any later entries are ignored here.
        ARIMAParameters arimaModelParameters = arimaParameters[0];
        if(arimaModelParameters == null) {
                throw new MLException(StatusCode.BAD_REQUEST, "4162, ARIMA parameters cannot be null for What-IF mode !", null);
        }

        double[][] pastExogenousVariables = arimaModelParameters.getPastExogenousVariables();
        if (pastExogenousVariables == null || pastExogenousVariables.length == 0) {
                throw new MLException(StatusCode.BAD_REQUEST, "4163, Past exogenous variables are required for What-IF ARIMA forecasting !", null);
        }
        
        return true;
    }
    
    /**
     * Nothing is persisted. The WhatIFModel holds the caller's timestamp and value lists
     * themselves, so changing those lists before updateForecastParameters changes the series that
     * gets refitted.
     */
    public Pair<WhatIFModel, Forecast> train(ArrayList<Long> timestamps, ArrayList<Double> timeSeries, ForecastParameters parameters) throws MLException {
        if(validateWhatIFParameters(parameters)) {
            ForecastHandler forecastHandler = new ForecastHandler();
            Forecast forecast = forecastHandler.forecast(timestamps, timeSeries,parameters);
            WhatIFModel whatIFModel = new WhatIFModel()
                    .setTime(timestamps)
                    .setSeries(timeSeries)
                    .setFitDetails(forecast.getArimaFitDetails());
            
            return Pair.of(whatIFModel, forecast);    
      
        }
        
        return null;
    }
    
    /**
     * Refits the stored time and series with new parameters. A null model is rejected before the
     * parameters are validated. setFitDetails changes the passed model and returns it, so the pair
     * holds the same instance the caller supplied.
     */
    public Pair<WhatIFModel, Forecast> updateForecastParameters(WhatIFModel whatIFModel,ForecastParameters parameters) throws MLException {

        if (whatIFModel == null) {
            throw new MLException(StatusCode.BAD_REQUEST, "4164, WhatIFModel must not be null for parameter update !", null);
        }

        if(validateWhatIFParameters(parameters)) {           
            ForecastHandler forecastHandler  = new ForecastHandler();  
            Forecast forecast = forecastHandler.forecast(whatIFModel.getTime(), whatIFModel.getSeries(), parameters);
            WhatIFModel model = whatIFModel.setFitDetails(forecast.getArimaFitDetails());
            
            
            return Pair.of(model, forecast);
        }
        
        return null;
    }    

    /**
     *
     * Model saves the training data
     * so that we can validate update file timepoints.
     * @param trainerParams contains the training data and file zuid.
     * @param algorithmParams empty algorithm params.
     * @param storage specifies whether the file storage is Local or Stratus.
     * @return  JSON object,having trainingTime and modelId.
     * @throws MLException any of the standard exceptions.
     */
    @Override
    public JSONObject train(TrainerParameters trainerParams, AlgorithmParameters algorithmParams, Storage storage) throws MLException {
        // createModel validates and writes the rows, then the elapsed time is added, the
        // properties are written and postTrainProcess runs. Any failure along the way aborts
        // before modelId is added to the result.
        long startingTime = System.currentTimeMillis();
        String modelId = trainerParams.getModelKey().getModelId();
	JSONObject trainingResult = createModel(trainerParams, algorithmParams);
        long trainingTime = System.currentTimeMillis() - startingTime;
        // The point count is taken out of the result before writeProperties, so it is only logged
        // and never stored with the properties or returned.
        int trainingPointsCount = trainingResult.getInt("trainingPointsCount");
        trainingResult.remove("trainingPointsCount");
        trainingResult.put("trainingTime", trainingTime);

        writeProperties(trainerParams, algorithmParams, trainingResult);
        postTrainProcess(trainerParams.getModelKey(), storage);
        LOGGER.log(Level.INFO, "ForecastTrainer {0}: TrainPoints: {1}; TimeTaken: {2} ms", new Object[]{modelId, trainingPointsCount, trainingTime});
        // JSONObject.put returns the same object, so the response carries trainingTime and
        // modelId.
        return (trainingResult.put("modelId", trainerParams.getModelKey().getModelId()));
    }

    /**
     *
     * Trains the model and returns the Training Statistics.
     * @param trainerParameters Data and modelKey details.
     * @param algorithmParameters parameters required for training, here it is empty.
     * @return Statistics of the training.
     * @throws MLException Any of the standard exceptions.
     */
    protected JSONObject createModel(TrainerParameters trainerParameters, AlgorithmParameters algorithmParameters) throws MLException {
        // No model is fitted here. The rows are kept as comma-separated strings whose first field
        // update parses as a timestamp; a null or empty list is rejected, order is checked, and
        // the whole TimeSeriesData is serialized to the multivariate cache path.
        TimeSeriesData data = (TimeSeriesData) trainerParameters.getData();
        if (data.getList() == null || data.getList().isEmpty()) {
            throw new MLException(StatusCode.BAD_REQUEST, "4150, Train data cannot be null or empty !", null);
        }
        RefineTimeSeries.preCheckChronologicalOrder(data.getList());
        KryoWrapper.objectToFile(MLFiles.getForecastMultivariateCacheModelPath(trainerParameters.getModelKey().getModelId()), data);
        return new JSONObject().put("trainingPointsCount", data.getList().size());
    }

    /**
     *
     * Pushes the model inside of Stratus.
     * @param modelKey specifies modelId and file zuid.
     * @param storage specifies whether the file storage is Local or Stratus.
     * @throws MLException any of the standard exceptions.
     */
    protected void postTrainProcess(ModelKey modelKey, Storage storage) throws MLException {
        // Only STRATUS storage zips the model folder and persists the model and properties; any
        // other storage value leaves the files on local disk.
        if (storage.equals(Storage.STRATUS)) {
            String modelId = modelKey.getModelId();
            String userId = modelKey.getZUID();
            String modelDir = MLFiles.getModelModelFolderPath(modelId);
            FileUtils.zipFolder(modelDir, (modelDir + ".zip"));
            FileStorageHandler impl = FileStorageHandler.getImplementation();
            impl.persistModel(modelId, userId);
            impl.persistProperty(modelId, userId);
        }
    }

    /**
     * Returns the update statistics in JSON format.
     * @param updateParams Update data, modelKey details.
     * @param algorithmParams forecasting parameters.
     * @param updateType update type, not used here.
     * @param storage storage type, not used here.
     * @return  JSON object containing time taken for update and message.
     * @throws MLException any of the standard exceptions
     */
    public JSONObject update(TrainerParameters updateParams, AlgorithmParameters algorithmParams, UpdateType updateType, Storage storage) throws MLException {
        // A null list and an empty list are rejected with different status codes.
        if (((TimeSeriesData) updateParams.getData()).getList() == null) {
            throw new MLException(StatusCode.BAD_REQUEST, "4146, UpdateFile is required!", null);
        }
        if(((TimeSeriesData) updateParams.getData()).getList().isEmpty()) {
            throw new MLException(StatusCode.BAD_REQUEST, "4147, Update Data is Empty ! Atleast one data point is required to update !", null);
        }

        long startingTime = System.currentTimeMillis();

        JSONObject updateResult = new JSONObject();
        String modelId = updateParams.getModelKey().getModelId();
        String zuid = updateParams.getModelKey().getZUID();

        // The model and properties are fetched and the algorithm is checked before unzipping, so a
        // mismatched model fails before files are unpacked into the model folder.
        FileStorageHandler impl = FileStorageHandler.getImplementation();
        impl.fetchModel(modelId, zuid);
        impl.fetchProperty(modelId, zuid);
        checkAlgorithmMisMatch(updateParams.getModelKey());
        FileUtils.unzipFolder(MLFiles.getModelZipPath(modelId),MLFiles.getModelFolderPath(modelId) + File.separator + "model");

        // Retraining replaces the stored rows wholesale with the update rows; there is no
        // dimension or timestamp-continuity check against the old data.
        if (((ForecastParameters)algorithmParams).isReTrain()) {
            TimeSeriesData updateData = (TimeSeriesData) updateParams.getData();
            // As in train and the append below, unordered rows never replace the stored data.
            RefineTimeSeries.preCheckChronologicalOrder(updateData.getList());
            KryoWrapper.objectToFile(MLFiles.getForecastMultivariateCacheModelPath(modelId), updateData);
            // The folder is re-zipped so that persistModel uploads the new rows.
            FileUtils.zipFolder(MLFiles.getModelFolderPath(modelId) + File.separator + "model", (MLFiles.getModelFolderPath(modelId) + File.separator + "model.zip"));
            impl.persistModel(modelId, zuid);
            long trainingTime = System.currentTimeMillis() - startingTime;
            updateResult.put("trainingTime", trainingTime).put("message", "ModelUpdated");
            LOGGER.log(Level.INFO, "ForecastUpdate : reTrain: {0}; dataPoints: {1}; TimeTaken: {2} ms", new Object[]{true, updateData.getList().size(), trainingTime});
            return updateResult;
        } 
        else {
            // Append path: the stored rows are loaded and must exist before update rows can be
            // added.
            TimeSeriesData trainingData = (TimeSeriesData) KryoWrapper.fileToObject(MLFiles.getForecastMultivariateCacheModelPath(modelId), TimeSeriesData.class);
            if (trainingData == null) {
                throw new MLException(StatusCode.BAD_REQUEST, "4018, Model not available !", null);
            }
            final TimeSeriesData updateData = (TimeSeriesData) updateParams.getData();
            List<String> trainData = trainingData.getList();
            final int trainDataSize = trainData.size();
            final int updateDataSize = updateData.getList().size();

            //Size of the dimension 
            int trainingDimension = trainData.get(0).split(",", -1).length - 1;
            int updatingDimension = updateData.getList().get(0).split(",", -1).length -1;
            if (trainingDimension != updatingDimension) {
                  throw new MLException(StatusCode.BAD_REQUEST, "4019, Dimention mismatch ! - train data and update data is not in same dimention !", null);
            }

            // The first update timestamp must be strictly later than the last stored one; for
            // example, if the last stored row is at 1000, an update starting at 1000 is rejected
            // and one starting at 1001 is accepted.
            long currentStamp = Long.parseLong(updateData.getList().get(0).split(",", -1)[0]);
            long previousStamp = Long.parseLong(trainData.get(trainData.size() - 1).split(",", -1)[0]);
            if (currentStamp <= previousStamp) {
                throw new MLException(StatusCode.BAD_REQUEST, "4134, Timestamps are not in chronological order ! ", null);
            }
            
            // The boundary check covers only the first update row; this checks order within the
            // update rows themselves.
            RefineTimeSeries.preCheckChronologicalOrder(updateData.getList());
            // This appends to the loaded list in place; trainDataSize was captured earlier, so the
            // log reports the count before the append.
            trainData.addAll(updateData.getList());

            TimeSeriesData updatedData = new TimeSeriesData(trainData);
            final int updatedDataSize = updatedData.getList().size();
            KryoWrapper.objectToFile(MLFiles.getForecastMultivariateCacheModelPath(modelId), updatedData);
            FileUtils.zipFolder(MLFiles.getModelFolderPath(modelId) + File.separator + "model", (MLFiles.getModelFolderPath(modelId) + File.separator + "model.zip"));
            impl.persistModel(modelId, zuid);
            long trainingTime = System.currentTimeMillis() - startingTime;
            // Unlike the retrain branch, this result carries no message field.
            updateResult.put("trainingTime", trainingTime);

            LOGGER.log(Level.INFO, "ForecastUpdate : reTrain: {0}; TimeTaken: {1} ms; dataPoints in model: {2}; dataPoints given for update: {3}; total Points after update: {4}", new Object[]{false, trainingTime, trainDataSize, updateDataSize, updatedDataSize});
            return updateResult;
        }
    }

    /**
     * Deletes the model from storage.
     * @param storage Specifies storage type.
     * @param modelKey Specifies modelId and file zuid.
     * @param algorithmParameters Unused parameter
     * @return  Message of deletion.
     * @throws MLException any of the standard exceptions
     */
    @Override
    public JSONObject delete(ModelKey modelKey, AlgorithmParameters algorithmParameters, Storage storage) throws MLException {
        // Order matters: the remote model and its properties are deleted before the local folder.
        String modelId = modelKey.getModelId();
        String zuid = modelKey.getZUID();
        // Removes the stored model and its properties, then the local folder through
        // delete(ModelKey).
        FileStorageHandler.getImplementation().deleteModel(modelId, zuid);
        FileStorageHandler.getImplementation().deleteProperty(modelId, zuid);
        delete(modelKey);
        return (new JSONObject().put("message", "Model deleted"));//No i18n
    }

}
