/*
 * Runs the forecasting library from the command line on CSV files. main splits the arguments into
 * positional words and key=value options, takes out the options it reads itself, and applies the
 * rest to one ForecastParameters object through reflection. run then dispatches on the first word.
 * train and query call ForecastTrainer and ForecastQuery directly with parsed timestamps and
 * values. create, update, forecast and delete go through the Trainer and Query interfaces with raw
 * rows and a Storage. whatif and multivariate have their own paths. Results are printed as
 * indented JSON or arrays.
 */
package com.norvatia.ml.example;

import com.norvatia.ml.timeseries.arima.ARIMAParameters;
import com.norvatia.ml.timeseries.forecast.Forecast;
import com.norvatia.ml.timeseries.forecast.ForecastParameters;
import com.norvatia.ml.timeseries.forecast.ForecastQuery;
import com.norvatia.ml.timeseries.forecast.ForecastTrainer;
import com.norvatia.ml.timeseries.forecast.WhatIFModel;
import com.norvatia.ml.timeseries.multivariateforecast.MultivariateForecastHandler;
import com.norvatia.ml.wrapper.api.ModelKey;
import com.norvatia.ml.wrapper.api.Storage;
import com.norvatia.ml.wrapper.api.data.TimeSeriesData;
import com.norvatia.ml.wrapper.api.query.Query;
import com.norvatia.ml.wrapper.api.query.QueryParameters;
import com.norvatia.ml.wrapper.api.train.Trainer;
import com.norvatia.ml.wrapper.api.train.TrainerParameters;
import com.norvatia.ml.wrapper.conf.MLFiles;
import com.norvatia.ml.wrapper.exception.MLException;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONArray;

/**
 * Plays the platform's part: reads a CSV file of "timestamp,v1,v2,..." rows, builds the keys and
 * parameters from the command line and calls the library's entry points, printing what they return.
 * Each key=value option sets the ForecastParameters setting of that name (models = forecastModels,
 * relations = the variable relation map); storage, update, past, future and useLog (the what-if's ARIMA on
 * the log series) are read by this class itself.
 */
public class Example {

    /**
     * Every ModelKey built here uses this one user ID, so models differ only by the model ID given
     * as the second word.
     */
    private static final String USER_ID = "example-user";

    public static void main(String[] args) throws Exception {
        List<String> positional = new ArrayList<>();
        Map<String, String> options = new LinkedHashMap<>();
        for (String arg : args) {
            int equals = arg.indexOf('=');
            // Only the first '=' splits, so a value may itself contain '=', ':' or ';'. A word
            // that starts with '=' or has none is positional. A repeated key keeps its last value.
            if (equals > 0) {
                options.put(arg.substring(0, equals), arg.substring(equals + 1));
            } else {
                positional.add(arg);
            }
        }
        // With no command word the program prints usage and exits with status 2, before any file
        // is read.
        if (positional.isEmpty()) {
            System.err.println("usage: COMMAND ARGS... [key=value ...]; commands: train, query, delete-local, create, update, forecast, delete, whatif, multivariate");
            System.exit(2);
        }
        // Storage.valueOf needs the exact enum constant name; any other text throws
        // IllegalArgumentException, which main does not catch.
        Storage storage = Storage.valueOf(options.getOrDefault("storage", "LOCAL"));
        boolean updateModel = Boolean.parseBoolean(options.getOrDefault("update", "false"));
        // These keys are removed so the setter loop below does not look for a ForecastParameters
        // setting with their names. A missing useLog parses as false.
        String past = options.remove("past");
        String future = options.remove("future");
        boolean useLog = Boolean.parseBoolean(options.remove("useLog"));
        options.remove("storage");
        options.remove("update");
        ForecastParameters parameters = new ForecastParameters();
        // Every option is applied before any command runs, so an unknown key stops the program
        // without touching models or files.
        for (Map.Entry<String, String> option : options.entrySet()) {
            set(parameters, option.getKey(), option.getValue());
        }
        String command = positional.get(0);
        // Only MLException is turned into a message and exit status 1; any other exception leaves
        // main as is.
        try {
            run(command, positional, parameters, storage, updateModel, past, future, useLog);
        } catch (MLException e) {
            System.out.println("MLException: " + e.getMessage());
            System.exit(1);
        }
    }

    private static void run(String command, List<String> args, ForecastParameters parameters, Storage storage,
            boolean updateModel, String past, String future, boolean useLog) throws Exception {
        Trainer trainer = new ForecastTrainer();
        Query query = new ForecastQuery();
        // The second word is the model ID. With only the command word the key is null.
        ModelKey modelKey = args.size() > 1 ? new ModelKey(args.get(1), USER_ID) : null;
        switch (command) {
            // In train and query, column 0 of each row becomes the timestamps and column 1 the
            // values. A blank cell reaches the library as null.
            case "train": {
                List<String> rows = rows(args.get(2));
                Forecast forecast = new ForecastTrainer().train(timestamps(rows), column(rows, 1), parameters, modelKey);
                System.out.println(forecast.toJSON().toString(2));
                break;
            }
            case "query": {
                List<String> rows = rows(args.get(2));
                Forecast forecast = new ForecastQuery().query(timestamps(rows), column(rows, 1), parameters, updateModel, modelKey);
                System.out.println(forecast.toJSON().toString(2));
                break;
            }
            // After the delete, prints what is left in the model's local folder, or that the
            // folder no longer exists.
            case "delete-local": {
                new ForecastTrainer().delete(modelKey);
                File folder = new File(MLFiles.getModelFolderPath(modelKey.getModelId()));
                System.out.println(folder.exists() ? Arrays.toString(folder.list()) : "model folder gone: " + folder);
                break;
            }
            // These four commands pass the whole filtered rows, wrapped in TimeSeriesData,
            // together with the chosen storage.
            case "create":
                System.out.println(trainer.train(new TrainerParameters(modelKey, new TimeSeriesData(rows(args.get(2)))), parameters, storage).toString(2));
                break;
            case "update":
                System.out.println(trainer.update(new TrainerParameters(modelKey, new TimeSeriesData(rows(args.get(2)))), parameters, null, storage).toString(2));
                break;
            case "forecast": {
                JSONArray response = query.query(new QueryParameters(modelKey, new TimeSeriesData(rows(args.get(2)))), parameters, storage).getResponse();
                System.out.println(response.toString(2));
                break;
            }
            case "delete":
                System.out.println(trainer.delete(modelKey, parameters, storage).toString(2));
                break;
            // Here the second and third words are the data file and the scenario file, not a model
            // ID.
            case "whatif":
                whatIf(args.get(1), args.get(2), parameters, useLog);
                break;
            case "multivariate": {
                // The past and future options are paths to further CSV files; when an option is
                // absent, null is passed in its place.
                ArrayList<String> pastRows = past == null ? null : new ArrayList<>(rows(past));
                ArrayList<String> futureRows = future == null ? null : new ArrayList<>(rows(future));
                System.out.println(new MultivariateForecastHandler().forecast(new ArrayList<>(rows(args.get(1))), pastRows, futureRows, parameters).toJSON().toString(2));
                break;
            }
            default:
                throw new IllegalArgumentException("unknown command " + command);
        }
    }

    /** ARIMA with the other columns of FILE as past regressors, a refit, then the SCENARIO rows as the future regressors. */
    private static void whatIf(String file, String scenarioFile, ForecastParameters parameters, boolean useLog) throws Exception {
        List<String> rows = rows(file);
        List<String> scenarioRows = rows(scenarioFile);
        // Counts the columns of the first row minus the timestamp and the target. For example,
        // "10,4.2,1,7" gives 2 regressors. The -1 limit keeps a trailing empty cell, so a trailing
        // comma counts as a column.
        int regressors = rows.get(0).split(",", -1).length - 2;
        double[][] pastExogenous = new double[regressors][];
        for (int regressor = 0; regressor < regressors; regressor++) {
            // pastExogenous is regressor-major: one array per column across all rows. Every
            // regressor cell must hold a number for the unboxing to succeed.
            pastExogenous[regressor] = column(rows, regressor + 2).stream().mapToDouble(Double::doubleValue).toArray();
        }
        double[][] scenario = new double[scenarioRows.size()][];
        for (int step = 0; step < scenario.length; step++) {
            // scenario is step-major: each row drops its timestamp and keeps one value per
            // regressor for that future step.
            scenario[step] = Arrays.stream(scenarioRows.get(step).split(",", -1)).skip(1).mapToDouble(Double::parseDouble).toArray();
        }
        // These settings override any models, forecast or ARIMA options given on the command line.
        // The horizon is the number of scenario rows.
        parameters.setForecastModels(new ForecastParameters.ForecastModel[]{ForecastParameters.ForecastModel.ARIMA_MODELS});
        parameters.setForecast(scenario.length);
        parameters.setARIMAParameters(new ARIMAParameters[]{new ARIMAParameters().setUseLog(useLog).setPastExogenousVariables(regressors == 0 ? null : pastExogenous)});
        ForecastTrainer trainer = new ForecastTrainer();
        Pair<WhatIFModel, Forecast> baseline = trainer.train(timestamps(rows), column(rows, 1), parameters);
        System.out.println("baseline: " + Arrays.toString(forecastPart(baseline.getRight(), scenario.length)));
        // The refit keeps the regressors flat at their last value over the horizon.
        double[][] flatFuture = new double[regressors][scenario.length];
        for (int regressor = 0; regressor < regressors; regressor++) {
            Arrays.fill(flatFuture[regressor], pastExogenous[regressor][pastExogenous[regressor].length - 1]);
        }
        parameters.setARIMAParameters(new ARIMAParameters[]{new ARIMAParameters().setUseLog(useLog).setPastExogenousVariables(pastExogenous).setFutureExogenousVariables(flatFuture)});
        // The refit starts from the baseline's WhatIFModel with the new ARIMA parameters, which
        // add the flat future regressors. For example, a last regressor value of 5.0 with 3
        // scenario rows gives {5.0, 5.0, 5.0}.
        Pair<WhatIFModel, Forecast> refit = trainer.updateForecastParameters(baseline.getLeft(), parameters);
        System.out.println("refit:    " + Arrays.toString(forecastPart(refit.getRight(), scenario.length)));
        // The scenario forecast is computed from the refit's fit details, the step-major scenario
        // matrix and the same horizon.
        double[] whatIf = new ForecastQuery().whatIfQuery(refit.getLeft().getFitDetails(), scenario, scenario.length);
        System.out.println("scenario: " + Arrays.toString(whatIf));
    }

    private static double[] forecastPart(Forecast forecast, int points) {
        double[] estimates = forecast.getEstimates();
        // Keeps the last points estimates. For example, 100 estimates and 3 points give indices 97
        // to 99. points must not exceed the number of estimates, or copyOfRange throws.
        return Arrays.copyOfRange(estimates, estimates.length - points, estimates.length);
    }

    private static List<String> rows(String file) throws Exception {
        List<String> rows = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get(file))) {
            // Skips blank lines and lines whose first non-blank character is a letter, such as a
            // "timestamp,..." header. Kept lines are trimmed.
            if (!line.isBlank() && !Character.isLetter(line.trim().charAt(0))) {
                rows.add(line.trim());
            }
        }
        return rows;
    }

    private static ArrayList<Long> timestamps(List<String> rows) {
        ArrayList<Long> timestamps = new ArrayList<>();
        // The first cell must parse as a long; any other text throws NumberFormatException.
        rows.forEach(row -> timestamps.add(Long.parseLong(row.split(",", -1)[0].trim())));
        return timestamps;
    }

    private static ArrayList<Double> column(List<String> rows, int index) {
        ArrayList<Double> values = new ArrayList<>();
        for (String row : rows) {
            String[] cells = row.split(",", -1);
            // A blank or missing cell gives null rather than an exception. For example, the row
            // "10,,3" yields null for index 1 and for index 5.
            values.add(index < cells.length && !cells[index].isBlank() ? Double.valueOf(cells[index].trim()) : null);
        }
        return values;
    }

    /** Calls the ForecastParameters setter named like the key (case ignored), converting the text to its parameter type. */
    private static void set(ForecastParameters parameters, String key, String value) throws Exception {
        // The two short aliases are mapped to the setter names; any other key is used as it
        // stands.
        key = key.equals("models") ? "forecastModels" : key.equals("relations") ? "multivariateVariableRelationHashMap" : key;
        for (Method method : ForecastParameters.class.getMethods()) {
            // Takes the first public one-argument setter whose name matches "set" plus the key,
            // ignoring case. For example, "forecast=12" finds setForecast. Class.getMethods
            // returns methods in no fixed order, so when two such setters match, either may be
            // chosen.
            if (method.getName().equalsIgnoreCase("set" + key) && method.getParameterCount() == 1) {
                method.invoke(parameters, convert(method.getParameterTypes()[0], value));
                return;
            }
        }
        throw new IllegalArgumentException("no ForecastParameters setting " + key);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object convert(Class<?> type, String value) {
        // Array values are split on commas and each part converted as the component type. For
        // example, "models=ARIMA_MODELS" becomes a one-element ForecastModel array.
        if (type.isArray()) {
            String[] parts = value.split(",");
            Object array = java.lang.reflect.Array.newInstance(type.getComponentType(), parts.length);
            for (int i = 0; i < parts.length; i++) {
                java.lang.reflect.Array.set(array, i, convert(type.getComponentType(), parts[i].trim()));
            }
            return array;
        }
        if (type == boolean.class || type == Boolean.class) {
            return Boolean.valueOf(value);
        } else if (type == int.class || type == Integer.class) {
            return Integer.valueOf(value);
        } else if (type == long.class || type == Long.class) {
            return Long.valueOf(value);
        } else if (type == double.class || type == Double.class) {
            return Double.valueOf(value);
        } else if (type.isEnum()) {
            // Enum.valueOf matches the constant name exactly, case included, and throws
            // IllegalArgumentException otherwise.
            return Enum.valueOf((Class<Enum>) type, value);
        } else if (type == HashMap.class) {
            // relation map "0:1,2;1:0": variable 0 regresses on 1 and 2, variable 1 on 0
            HashMap<Integer, int[]> relations = new HashMap<>();
            for (String relation : value.split(";")) {
                String[] sides = relation.split(":");
                // Each entry needs a ':'. A variable listed twice keeps its last list of
                // regressors.
                relations.put(Integer.valueOf(sides[0]), Arrays.stream(sides[1].split(",")).mapToInt(Integer::parseInt).toArray());
            }
            return relations;
        }
        // Any other parameter type receives the raw text; Method.invoke throws
        // IllegalArgumentException when the setter does not accept a String.
        return value;
    }
}
